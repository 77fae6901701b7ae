/*
 * Draws one folder group as a row in a lazy library list, with artwork or a fallback folder icon,
 * the folder name, a song count or disabled label, and an overflow menu. The class is built once
 * with the list data, shared state holders and callbacks, and invoke is then called for each item
 * index. Tapping the row runs the handler built by openGroupAction from the shared state holders.
 * Menu items call refreshFolder or setFolderEnabled, or write sourceDeletionDelegate, and pick
 * local or remote arguments by whether the group's summary has a remote source.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Delegate constructor values are state holders shared with other code, so writes made here
 * reach every reader of them. deletionBusy and the sets are plain values read at each composition,
 * so they change only when a new instance is built.
 */
class LibraryGroupItem(
  private val items: List<String>,
  private val groupSummaries: Map<String, GroupSummary>,
  private val disabledFolders: Set<String>,
  private val context: Context,
  private val libraryCoverRevision: State<Int>,
  private val libraryCategoryDelegate: MutableIntState,
  private val pageHistoryDelegate: MutableState<List<LibraryPage>>,
  private val selectedDelegate: MutableIntState,
  private val selectedGroupDelegate: MutableState<String?>,
  private val homeFilterDelegate: MutableIntState,
  private val folderReturnHomeDelegate: MutableState<Int?>,
  private val searchOpenDelegate: MutableState<Boolean>,
  private val showPlayerDelegate: MutableState<Boolean>,
  private val selectedPlaylistDelegate: MutableState<String?>,
  private val playlistOpenDelegate: MutableState<Long?>,
  private val deviceDetailDelegate: MutableState<DeviceMusic?>,
  private val libraryListState: LazyListState,
  private val playPlaylist: (ServerStream, Cast.MediaInput) -> Unit,
  private val managedFolders: Set<String>,
  private val deletionBusy: Boolean,
  private val refreshFolder: (ServerStream?, MusicFolder?) -> Unit,
  private val setFolderEnabled: (MusicFolder?, Boolean) -> Unit,
  private val refreshedFolderDelegate: MutableState<MusicFolder?>,
  private val allLocalSnapshotDelegate: State<AllSnapshot>,
  private val sourceDeletionDelegate: MutableState<MusicFolder?>,
) {
  /**
   * index must be a valid position in items, or items[index] throws.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val folder = items[index]
      // summary is null when groupSummaries has no entry for the folder; the code then treats
      // remote as absent, localMembers as empty and the count as 0.
      val summary = groupSummaries[folder]
      // folderDisabled also picks the subtitle and the label and icon of the third menu item.
      val folderDisabled = folder in disabledFolders
      // A folder hidden on this device without a remote source stays clickable only while it still has local songs.
      val rowEnabled = !(folderDisabled && summary?.remote == null) || !summary?.localMembers.isNullOrEmpty()
      // Reading the revision here makes composition follow it, and using it as a produceState key
      // restarts artwork loading when covers change.
      val artworkRevision = libraryCoverRevision.value
      // The state starts at null, so the folder icon shows until groupArtwork returns. A change of
      // folder, summary or revision cancels the running load and starts a new one.
      val localCover by produceState<Bitmap?>(null, folder, summary, artworkRevision) {
        value = groupArtwork(context, summary)
      }
      // Keyed by folder so that when a reused item slot shows a different folder, its menu starts
      // closed.
      var menuOpen by remember(folder) { mutableStateOf(false) }
      // The click handler is kept across recompositions and rebuilt only when one of these holders
      // or the folder changes.
      val openFolder = remember(
        libraryCategoryDelegate,
        pageHistoryDelegate,
        selectedDelegate,
        selectedGroupDelegate,
        homeFilterDelegate,
        folderReturnHomeDelegate,
        searchOpenDelegate,
        showPlayerDelegate,
        selectedPlaylistDelegate,
        playlistOpenDelegate,
        deviceDetailDelegate,
        libraryListState,
        folder,
      ) {
        // openGroupAction runs during composition when the keys change, not on click; its return
        // value is used as the row's onClick.
        openGroupAction(
          folder = folder,
          libraryCategory = libraryCategoryDelegate,
          pageHistory = pageHistoryDelegate,
          selected = selectedDelegate,
          selectedGroup = selectedGroupDelegate,
          homeFilter = homeFilterDelegate,
          folderReturnHome = folderReturnHomeDelegate,
          searchOpen = searchOpenDelegate,
          showPlayer = showPlayerDelegate,
          listState = libraryListState,
          selectedPlaylist = selectedPlaylistDelegate,
          playlistOpen = playlistOpenDelegate,
          deviceDetail = deviceDetailDelegate,
        )
      }
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .height(compactMusicRowHeight),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // weight(1f) gives this clickable part the width left after the 48dp menu button, so the
        // button stays usable even when rowEnabled turns the row's click off.
        Row(
          modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(enabled = rowEnabled, onClick = openFolder),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Box(
            modifier = Modifier
              .size(compactMusicArtworkSize)
              .clip(RoundedCornerShape(8.dp))
              .background(Surface),
            contentAlignment = Alignment.Center,
          ) {
            // Image returns Unit, which is not null, so the elvis branch draws the icon only while
            // no cover bitmap is loaded.
            localCover?.let { image ->
              Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
              )
            } ?: Icon(
              painter = painterResource(R.drawable.bm_folder),
              contentDescription = null,
              modifier = Modifier.size(28.dp),
              tint = Accent,
            )
          }
          Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(
              text = folderName(folder),
              color = Primary,
              fontSize = 16.sp,
              fontWeight = FontWeight.SemiBold,
              maxLines = 1,
            )
            // A disabled folder shows the disabled label instead of its count. A missing summary
            // reads as 0 songs.
            Text(
              text = if (folderDisabled) "本机已停用" else "${summary?.count ?: 0} 首歌曲",
              color = Secondary,
              fontSize = 12.sp,
              maxLines = 1,
            )
          }
        }
        // The Box holds the button and the DropdownMenu together, so the menu opens at the
        // button's position.
        Box(contentAlignment = Alignment.TopStart) {
          IconButton(
            onClick = { menuOpen = !menuOpen },
            modifier = Modifier.size(48.dp),
          ) {
            Icon(
              painter = painterResource(R.drawable.bm_more_vert),
              contentDescription = "${folderName(folder)} 更多",
              modifier = Modifier.size(22.dp),
              tint = Secondary,
            )
          }
          DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
          ) {
            // Example: a remote-backed folder that is not managed is greyed out while deletionBusy
            // is true, but a local-only folder stays enabled. A folder already in managedFolders
            // is always greyed out.
            DropdownMenuItem(
              text = { Text("设为受管文件夹") },
              leadingIcon = { MenuIcon(R.drawable.bm_check_circle) },
              enabled = rowEnabled && folder !in managedFolders &&
                (summary?.remote == null || !deletionBusy),
              onClick = {
                menuOpen = false
                if (summary?.remote == null) {
                  // A local-only group has no stream, so a MusicFolder that carries only the
                  // display name is passed with a null stream.
                  refreshFolder(null, MusicFolder(displayName = folder))
                } else {
                  refreshFolder(summary.remote, summary.remote.folder)
                }
              },
            )
            // Uses the same local or remote choice as the item above, but first sets
            // refreshedFolderDelegate to null.
            DropdownMenuItem(
              text = { Text("刷新") },
              leadingIcon = { MenuIcon(R.drawable.bm_refresh) },
              enabled = rowEnabled,
              onClick = {
                menuOpen = false
                refreshedFolderDelegate.value = null
                if (summary?.remote == null) {
                  refreshFolder(null, MusicFolder(displayName = folder))
                } else {
                  refreshFolder(summary.remote, summary.remote.folder)
                }
              },
            )
            // Passing folderDisabled as the new enabled flag turns this into a toggle: a disabled
            // folder is sent true to restore it, an active one false to remove it. The folder is
            // looked up in the current local snapshot, which can give null. This item depends only
            // on local members, not on rowEnabled.
            DropdownMenuItem(
              text = { Text(if (folderDisabled) "恢复本机显示" else "从本机媒体库中删除") },
              leadingIcon = { MenuIcon(if (folderDisabled) R.drawable.bm_check_circle else R.drawable.bm_clear) },
              enabled = !summary?.localMembers.isNullOrEmpty(),
              onClick = {
                menuOpen = false
                setFolderEnabled(allLocalSnapshotDelegate.value.folders[folder], folderDisabled)
              },
            )
            // Only remote-backed groups get this item. It only stores the remote folder in
            // sourceDeletionDelegate and leaves the next step to whatever reads that state.
            if (summary?.remote != null) {
              DropdownMenuItem(
                text = { Text("禁止访问文件夹") },
                leadingIcon = { MenuIcon(R.drawable.bm_delete) },
                enabled = !deletionBusy,
                onClick = {
                  menuOpen = false
                  sourceDeletionDelegate.value = summary.remote.folder
                },
              )
            }
          }
        }
      }
  }
}
