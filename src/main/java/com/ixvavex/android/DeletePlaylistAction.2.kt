package com.ixvavex.android

import androidx.compose.runtime.MutableState

/**
 * Deletes nothing itself: it closes the menu and records this id as delete target.
 */
internal class DeletePlaylistAction(
    private val playlist: LocalPlaylist,
    private val rowMenu: MutableState<Boolean>,
    private val playlistDeleteTarget: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = false
        playlistDeleteTarget.value = playlist.id
    }
}
