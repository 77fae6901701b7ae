/*
 * Menu version of moving a playlist up: closes the row menu first, then calls movePlaylist with an
 * offset of -1.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

class MenuMovePlaylistUpAction(
    private val movePlaylist: (String, Int) -> Unit,
    private val list: LocalPlaylist,
    private val rowMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = false
        movePlaylist(list.id, -1)
    }
}
