/*
 * Forwards a playlist id and integer offset to MainActivity.movePlaylist unchanged.
 */
package com.ixvavex.android

internal class MovePlaylistRef(private val activity: MainActivity) : Function2<String, Int, Unit> { override fun invoke(id: String, offset: Int) { activity.movePlaylist(id, offset) } }
