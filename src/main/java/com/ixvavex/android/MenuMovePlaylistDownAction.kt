/*
 * Menu action that closes the row menu, then asks movePlaylist to shift the playlist by an offset
 * of one.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

internal class MenuMovePlaylistDownAction(
    private val movePlaylist: (String, Int) -> Unit,
    private val playlist: LocalPlaylist,
    private val rowMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = false
        movePlaylist(playlist.id, 1)
    }
}
