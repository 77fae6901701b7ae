/*
 * Draws one row of a lazy library list for the group string at an index. The row has a wide button
 * that opens the group and a more-button that anchors a dropdown of folder actions. Artwork loads
 * on the IO dispatcher through produceState and reloads when the group, its summary or the shared
 * cover revision changes. A row counts as disabled when the group itself, or any ancestor of
 * folderLevel, is in disabledFolders. Navigation and menu state live in the passed-in
 * MutableStates, which the rest of the screen shares.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.heightIn
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds every state handle and callback a row needs, behind a composable function of lazy item
 * scope and index, so one instance can serve every row. The index must be within items, or the
 * lookup throws.
 */
internal class ItemContent(
    private val items: List<String>,
    private val groupSummaries: Map<String, GroupSummary>,
    private val context: Context,
    private val folderLevel: String?,
    private val disabledFolders: Set<String>,
    private val libraryCoverRevision: State<Int>,
    private val libraryCategory: MutableIntState,
    private val pageHistory: MutableState<List<String>>,
    private val selected: MutableIntState,
    private val selectedGroup: MutableState<String?>,
    private val homeFilter: MutableIntState,
    private val folderReturnHome: MutableState<Boolean>,
    private val searchOpen: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>,
    private val selectedPlaylist: MutableState<String?>,
    private val playlistOpen: MutableState<Boolean>,
    private val deviceDetail: MutableState<Boolean>,
    private val libraryListState: LazyListState,
    private val playPlaylist: (String, LocalPlaylist) -> Unit,
    private val managedFolders: Set<String>,
    private val deletionBusy: Boolean,
    private val refreshFolder: (String, RemoteTrack?) -> Unit,
    private val setFolderEnabled: (String, Boolean) -> Unit,
    private val refreshedFolder: MutableState<String?>,
    private val allLocalSnapshot: State<List<LocalTrack>>,
    private val sourceDeletion: MutableState<MusicDeletion?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // Summary is null when groupSummaries has no entry; artwork loading and the menu both
        // receive that null.
        val summary = groupSummaries[group]
        // Because this value is a produceState key, bumping libraryCoverRevision reloads covers
        // even when the summary is unchanged.
        val coverRevision = libraryCoverRevision.value
        // The loader is remembered per context and summary because it is also a produceState key.
        // A fresh lambda on every recomposition would restart loading each time.
        val loadArtwork: suspend ProduceStateScope<Bitmap?>.() -> Unit = remember(context, summary) {
            {
                // Loading runs off the main thread, and its result, possibly null, replaces the
                // shown bitmap.
                value = withContext(Dispatchers.IO) {
                    albumArtwork(context, summary)
                }
            }
        }
        // Starts as null, so the label shows an empty tile until the first load assigns a bitmap.
        val cover = produceState<Bitmap?>(null, group, summary, coverRevision, loadArtwork)
        // Only folders above folderLevel are checked, not folderLevel itself. For
        // "Music/Rock/Live" the ancestors are "Music/Rock" then "Music", so a disabled "Music"
        // disables every row at that level.
        val inheritedDisabled = folderLevel != null && folderAncestors(folderLevel).any(disabledFolders::contains)
        val isDisabled = inheritedDisabled || group in disabledFolders
        // Keyed on group, so when this index comes to show another group the menu starts closed.
        val menuOpen = remember(group) { mutableStateOf(false) }
        Row(
            Modifier.fillMaxWidth().height(compactMusicRowHeight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The click action is remembered against every state it touches plus group. Disabled
            // rows turn this button off, while the more-menu beside it stays usable.
            TextButton(
                onClick = remember(
                    libraryCategory, pageHistory, selected, selectedGroup, homeFilter,
                    folderReturnHome, searchOpen, showPlayer, selectedPlaylist, playlistOpen,
                    deviceDetail, libraryListState, group,
                ) {
                    OpenGroupAction(
                        group, libraryCategory, searchOpen, showPlayer, selected, selectedGroup,
                        homeFilter, folderReturnHome, pageHistory, libraryListState,
                        selectedPlaylist, playlistOpen, deviceDetail,
                    )
                },
                modifier = Modifier.weight(1f).fillMaxHeight(),
                enabled = !isDisabled,
                contentPadding = PaddingValues(0.dp),
                content = GroupLabel(cover, group, isDisabled, groupSummaries),
            )
            // Wrapping the more-button and the menu in one box anchors the dropdown to that
            // button.
            Box(contentAlignment = Alignment.TopStart) {
                // The open and dismiss actions share the same menuOpen state that sets the menu's
                // expanded flag.
                ShapeButton(
                    onClick = remember(menuOpen) { OpenRowMenuAction(menuOpen) },
                    // Keep the 48 dp touch target.
                    modifier = Modifier.heightIn(min = 48.dp),
                    content = { MoreMenuIcon(secondary)() },
                )
                // The menu content receives isDisabled and inheritedDisabled separately, along
                // with menuOpen, the deletion state and the folder callbacks.
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = remember(menuOpen) { CloseRowMenuAction(menuOpen) },
                    content = {
                        FolderMenuContent(
                            isDisabled, summary, menuOpen, groupSummaries, playPlaylist, group,
                            managedFolders, deletionBusy,
                            refreshFolder, inheritedDisabled, setFolderEnabled, refreshedFolder,
                            allLocalSnapshot,
                            sourceDeletion,
                        )
                    },
                )
            }
        }
    }
}

// The folders that hold path, nearest first.
internal fun folderAncestors(path: String): Iterable<String> =
    generateSequence(path.substringBeforeLast('/', "")) { it.substringBeforeLast('/', "") }.takeWhile { it.isNotEmpty() }.asIterable()

// A folder row's label: its first song's cover, its name and how many songs it holds, dimmed while disabled.
internal fun GroupLabel(cover: State<Bitmap?>, group: String, disabled: Boolean, summaries: Map<String, GroupSummary>): @Composable RowScope.() -> Unit = {
    Box(Modifier.size(compactMusicArtworkSize).clip(RoundedCornerShape(8.dp)).background(surface)) {
        // With no bitmap yet, the tile shows only the surface background; Crop fills the rounded
        // square without distortion.
        cover.value?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
    Column(Modifier.weight(1f).padding(start = 10.dp)) {
        // Shows the last path segment, so "Music/Rock" gives "Rock" and a name without a slash
        // shows whole; disabled rows use the secondary color.
        Text(group.substringAfterLast('/'), color = if (disabled) secondary else primary, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The count falls back to 0 when the group has no summary, and the full path follows it.
        Text("${summaries[group]?.count ?: 0} 首 · $group", color = secondary, fontSize = 13.sp, maxLines = 1)
    }
}
