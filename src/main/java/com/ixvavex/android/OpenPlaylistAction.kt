/*
 * Opens a playlist by recording its id as the selected playlist, then setting the open flag to
 * true.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

class OpenPlaylistAction(
    private val list: LocalPlaylist,
    private val selectedPlaylist: MutableState<String?>,
    private val playlistOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedPlaylist.value = list.id
        playlistOpen.value = true
    }
}
