package com.ixvavex.android

import androidx.compose.runtime.MutableState

/** Closes the menu and plays the folder's songs as one list, from its first. */
internal class PlayFolderAction(
    private val child: String,
    private val menuOpen: MutableState<Boolean>,
    private val groupSummaries: Map<String, GroupSummary>,
    private val playPlaylist: (String, LocalPlaylist) -> Unit,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        val ids = groupSummaries[child]?.localMembers.orEmpty().map(LocalTrack::id)
        ids.firstOrNull()?.let { playPlaylist(it, LocalPlaylist(child, child.substringAfterLast('/'), ids)) }
    }
}
