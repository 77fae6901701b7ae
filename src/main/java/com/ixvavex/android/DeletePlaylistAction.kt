package com.ixvavex.android

import androidx.compose.runtime.MutableState

/**
 * Built on the activity, it passes a playlist id unchanged to deletePlaylist. Built on a row's
 * playlist, it deletes nothing itself: it closes the menu and records this id as delete target.
 */
class DeletePlaylistAction private constructor(
    private val activity: MainActivity?,
    private val playlist: LocalPlaylist?,
    private val rowMenu: MutableState<Boolean>?,
    private val playlistDeleteTarget: MutableState<String>?,
) : (String) -> Unit, () -> Unit {
    constructor(activity: MainActivity) : this(activity, null, null, null)

    internal constructor(playlist: LocalPlaylist, rowMenu: MutableState<Boolean>, playlistDeleteTarget: MutableState<String>) :
        this(null, playlist, rowMenu, playlistDeleteTarget)

    override fun invoke(id: String) {
        activity!!.deletePlaylist(id)
    }

    override fun invoke() {
        rowMenu!!.value = false
        playlistDeleteTarget!!.value = playlist!!.id
    }
}
