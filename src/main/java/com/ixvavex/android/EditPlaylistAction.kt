/*
 * Menu action that closes the row menu, fills the name field with the playlist's current name,
 * then stores the playlist id in playlistDialog.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

class EditPlaylistAction(
    private val list: LocalPlaylist,
    private val rowMenu: MutableState<Boolean>,
    private val playlistName: MutableState<String>,
    private val playlistDialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = false
        playlistName.value = list.name
        playlistDialog.value = list.id
    }
}
