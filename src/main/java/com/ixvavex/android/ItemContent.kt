package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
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

internal class ItemContent(
    private val items: List<String>,
    private val groupSummaries: Map<String, GroupSummary>,
    private val context: Context,
    private val folderLevel: String?,
    private val disabledFolders: Set<String>,
    private val libraryCoverRevision: State<Int>,
    private val libraryCategory: MutableIntState,
    private val pageHistory: MutableState<List<PageState>>,
    private val selected: MutableIntState,
    private val selectedGroup: MutableState<String>,
    private val homeFilter: MutableIntState,
    private val folderReturnHome: MutableState<Boolean>,
    private val searchOpen: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>,
    private val selectedPlaylist: MutableState<String?>,
    private val playlistOpen: MutableState<Boolean>,
    private val deviceDetail: MutableState<String?>,
    private val libraryListState: LazyListState,
    private val playPlaylist: (Track?, String) -> Unit,
    private val managedFolders: Set<String>,
    private val deletionBusy: Boolean,
    private val refreshFolder: (String, Boolean) -> Unit,
    private val setFolderEnabled: (String, Boolean) -> Unit,
    private val refreshedFolder: MutableState<String?>,
    private val allLocalSnapshot: State<List<Track>>,
    private val sourceDeletion: MutableState<Pair<String, SourceContentSnapshot?>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        val summary = groupSummaries[group]
        // Reading the revision here makes it a produceState key, so bumping it reloads the cover
        // even when the group and summary are unchanged.
        val coverRevision = libraryCoverRevision.value
        // Remembered by context and summary so the same producer instance reaches produceState; a
        // fresh lambda each recomposition would be a changed key and restart the load.
        val loadArtwork: suspend ProduceStateScope<Bitmap?>.() -> Unit = remember(context, summary) {
            {
                // The artwork load runs on the IO dispatcher, off the composition's main-thread
                // coroutine.
                value = withContext(Dispatchers.IO) {
                    ArtworkLoader(context, summary).load()
                }
            }
        }
        // Shows null until the load finishes; any key change cancels the running load and starts a
        // new one.
        val cover = produceState<Bitmap?>(null, group, summary, coverRevision, loadArtwork)
        // At top level (null folderLevel) only the group itself can disable the row; inside a
        // folder, any listed ancestor disables it too.
        val inheritedDisabled = folderLevel != null && folderAncestors(folderLevel).any(disabledFolders::contains)
        val isDisabled = inheritedDisabled || group in disabledFolders
        // Keyed by group so a row reused for another group starts with its menu closed.
        val menuOpen = remember(group) { mutableStateOf(false) }
        Row(
            Modifier.fillMaxWidth().height(compactMusicRowHeight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = remember(
                    libraryCategory, pageHistory, selected, selectedGroup, homeFilter,
                    folderReturnHome, searchOpen, showPlayer, selectedPlaylist, playlistOpen,
                    deviceDetail, libraryListState, group,
                ) {
                    GroupClickAction(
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
            // The Box anchors the dropdown to the icon button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = remember(menuOpen) { ToggleMenuAction(menuOpen) },
                    // Keep the 48 dp touch target.
                    modifier = Modifier.size(48.dp),
                    content = MoreIcon(group),
                )
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = remember(menuOpen) { DismissMenuAction(menuOpen) },
                    content = MenuContent(
                        isDisabled, summary, menuOpen, groupSummaries, playPlaylist, group,
                        managedFolders, deletionBusy,
                        refreshFolder, inheritedDisabled, setFolderEnabled, refreshedFolder,
                        allLocalSnapshot,
                        sourceDeletion,
                    ),
                )
            }
        }
    }
}
