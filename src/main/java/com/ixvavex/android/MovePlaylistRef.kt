package com.ixvavex.android

/**
 * Keeps a reference to the activity; both arguments reach movePlaylist unchanged and in order.
 */
internal class MovePlaylistRef(private val activity: MainActivity) : Function2<String, Int, Unit> { override fun invoke(p1: String, p2: Int) { activity.movePlaylist(p1, p2) } }
