/*
 * Builds a folder row's dropdown menu, offering to play the folder, rescan it, delete its source,
 * and enable or disable it. Each click handler is remembered and keyed on the values it captures,
 * so recomposition reuses it until one of those values changes. menuOpen is passed to every item's
 * action.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.FolderMenuContent(
    disabled: Boolean,
    summary: GroupSummary?,
    menuOpen: MutableState<Boolean>,
    groupSummaries: Map<String, GroupSummary>,
    playPlaylist: (String, LocalPlaylist) -> Unit,
    child: String,
    managedFolders: Set<String>,
    deletionBusy: Boolean,
    refreshFolder: (String, RemoteTrack?) -> Unit,
    parentDisabled: Boolean,
    setFolderEnabled: (String, Boolean) -> Unit,
    refreshedFolder: MutableState<String?>,
    allLocalSnapshot: State<List<LocalTrack>>,
    sourceDeletion: MutableState<MusicDeletion?>,
) {
    // Play is enabled only for an enabled folder with at least one track. A null summary counts as
    // zero, so that case stays disabled.
    DropdownMenuItem(
        text = { Text("播放此文件夹") },
        onClick = remember(menuOpen, groupSummaries, playPlaylist, child) {
            PlayFolderAction(
                child = child,
                menuOpen = menuOpen,
                groupSummaries = groupSummaries,
                playPlaylist = playPlaylist
            )
        },
        enabled = !disabled && (summary?.count ?: 0) > 0,
    )
    // Rescan appears for folders backed by a remote source or listed in managedFolders, and is
    // greyed out while a deletion is busy.
    if (summary?.remote != null || child in managedFolders) {
        DropdownMenuItem(
            text = { Text("重新扫描") },
            onClick = remember(menuOpen, refreshFolder, groupSummaries, child) {
                RefreshFolderAction(
                    child = child,
                    menuOpen = menuOpen,
                    refreshFolder = refreshFolder,
                    groupSummaries = groupSummaries,
                    refreshedFolder = refreshedFolder
                )
            },
            enabled = !deletionBusy,
        )
    }
    // The deletion entry is delegated to FolderDeletionAction, which gets a close callback
    // remembered on menuOpen alone.
    FolderDeletionAction(
        deletionBusy,
        allLocalSnapshot,
        sourceDeletion,
        child,
        summary,
        remember(menuOpen) { CloseRowMenuAction(menuOpen) }
    )
    // The toggle is hidden when the parent folder is disabled and for folders outside
    // managedFolders.
    if (!parentDisabled && child in managedFolders) {
        DropdownMenuItem(
            text = { Text(if (disabled) "启用" else "停用") },
            onClick = remember(menuOpen, setFolderEnabled, child, disabled) {
                {
                    menuOpen.value = false
                    // Toggles the folder: a disabled folder is enabled again and vice versa
                    setFolderEnabled(
                        child,
                        disabled
                    )
                }
            },
        )
    }
}
