package com.ixvavex.android

import androidx.compose.runtime.MutableState

/** Closes the menu, scans the folder again (with its remote track, if any) and records it as refreshed. */
internal class RefreshFolderAction(
    private val child: String,
    private val menuOpen: MutableState<Boolean>,
    private val refreshFolder: (String, RemoteTrack?) -> Unit,
    private val groupSummaries: Map<String, GroupSummary>,
    private val refreshedFolder: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        refreshFolder(child, groupSummaries[child]?.remote)
        refreshedFolder.value = child
    }
}
