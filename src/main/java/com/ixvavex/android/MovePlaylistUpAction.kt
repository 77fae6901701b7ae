/*
 * Moves the given playlist by calling movePlaylist with its id and an offset of -1.
 */
package com.ixvavex.android

class MovePlaylistUpAction(
    private val movePlaylist: (String, Int) -> Unit,
    private val list: LocalPlaylist,
) : () -> Unit {
    override fun invoke() {
        movePlaylist(list.id, -1)
    }
}
