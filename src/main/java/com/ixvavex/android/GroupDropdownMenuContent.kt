/*
 * Builds the dropdown menu items for one group: open it, play its tracks, refresh it, hand
 * deletion state to FolderDeletionAction, and toggle a managed folder on or off. Each click
 * handler is remembered against the states and values it captures, so it is rebuilt only when one
 * of them changes. Most handlers close the menu by setting menuOpen to false. Navigation goes
 * through openGroup, playback through playPlaylist, and refresh and enablement through the
 * callbacks passed in.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
private fun ColumnScope.GroupDropdownMenuContent(
    menuOpen: MutableState<Boolean>,
    group: String,
    canBrowse: Boolean,
    summary: GroupSummary?,
    libraryCategory: MutableIntState,
    pageHistory: MutableState<List<String>>,
    selected: MutableIntState,
    selectedGroup: MutableState<String?>,
    homeFilter: MutableIntState,
    folderReturnHome: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>,
    selectedPlaylist: MutableState<String?>,
    playlistOpen: MutableState<Boolean>,
    deviceDetail: MutableState<Boolean>,
    libraryListState: LazyListState,
    groupSummaries: Map<String, GroupSummary>,
    playPlaylist: (String, LocalPlaylist) -> Unit,
    managedFolders: Set<String>,
    deletionBusy: Boolean,
    disabled: Boolean,
    refreshFolder: (String, RemoteTrack) -> Unit,
    setFolderEnabled: (String, Boolean) -> Unit,
    refreshedFolder: MutableState<String>,
    allLocalSnapshot: State<List<LocalTrack>>,
    sourceDeletion: MutableState<MusicDeletion?>
) {
    // The keys include group, so moving the menu to another group gives a new lambda and never one
    // that opens the earlier group.
    val openGroupAction = remember(
        menuOpen,
        libraryCategory,
        pageHistory,
        selected,
        selectedGroup,
        homeFilter,
        folderReturnHome,
        searchOpen,
        showPlayer,
        selectedPlaylist,
        playlistOpen,
        deviceDetail,
        libraryListState,
        group,
    ) {
        {
            openGroup(
                libraryCategory,
                searchOpen,
                showPlayer,
                selected,
                selectedGroup,
                homeFilter,
                folderReturnHome,
                pageHistory,
                libraryListState,
                selectedPlaylist,
                playlistOpen,
                deviceDetail,
                group,
            )
            // The menu closes only after openGroup has updated all the navigation states.
            menuOpen.value = false
        }
    }

    // A missing summary counts as zero tracks, which disables the play item. For example, a count
    // of 3 with canBrowse true enables it.
    val groupPlaylistCount = summary?.count ?: 0
    val groupCanPlay = canBrowse && groupPlaylistCount > 0

    DropdownMenuItem(
        text = { Text(labelOpenGroup()) },
        onClick = openGroupAction,
        enabled = canBrowse,
    )

    val groupSummaryAction = remember(
        menuOpen,
        groupSummaries,
        playPlaylist,
        group,
    ) {
        {
            // The click reads the current groupSummaries map, not the summary parameter. A missing
            // group or an empty path list leaves the menu open and plays nothing.
            val playbackList = groupSummaries[group]?.paths.orEmpty()
            if (playbackList.isNotEmpty()) {
                menuOpen.value = false
                // The playlist is built on the spot from the group's track paths, with groupPath
                // set to the group and isAlbum false.
                playPlaylist(
                    group,
                    LocalPlaylist(
                        name = "Island",
                        trackPaths = playbackList,
                        createdAt = 0L,
                        groupPath = group,
                        isAlbum = false,
                    ),
                )
            }
        }
    }

    DropdownMenuItem(
        text = { Text(labelGroupSummary()) },
        onClick = groupSummaryAction,
        enabled = groupCanPlay,
    )

    // Refreshing is offered for remote groups and managed folders only.
    if (summary?.remote != null || group in managedFolders) {
        // The item is shown based on the summary parameter, but the click looks the group up again
        // in groupSummaries. It acts only when that entry has a remote source.
        val refreshAction = remember(
            menuOpen,
            refreshFolder,
            groupSummaries,
            group,
        ) {
            refresh@{
                val summary = groupSummaries[group] ?: return@refresh
                val remote = summary.remote ?: return@refresh
                menuOpen.value = false
                refreshFolder(group, remote)
                // The group is recorded in refreshedFolder only after refreshFolder has been
                // called.
                refreshedFolder.value = group
            }
        }

        DropdownMenuItem(
            text = { Text(labelRefreshFolder()) },
            onClick = refreshAction,
            enabled = !deletionBusy,
        )
    }

    // Keyed on menuOpen alone, so the same closing lambda is reused across recompositions and
    // handed to FolderDeletionAction.
    val closeAction = remember(menuOpen) {
        {
            menuOpen.value = false
        }
    }

    FolderDeletionAction(
        deletionBusy,
        allLocalSnapshot,
        sourceDeletion,
        group,
        summary,
        closeAction,
    )

    // The label and the flag passed to setFolderEnabled both come from disabled, so a disabled
    // folder (true) sends true.
    if (group in managedFolders) {
        DropdownMenuItem(
            text = { Text(folderEnabledLabel(disabled)) },
            onClick = remember(menuOpen, setFolderEnabled, group, disabled) {
                {
                    menuOpen.value = false
                    setFolderEnabled(
                        group,
                        disabled,
                    )
                }
            },
        )
    }
}
