/*
 * Forwards playlist id, track id and include flag, in that order, to MainActivity.setPlaylistTrack
 * unchanged.
 */
package com.ixvavex.android

internal class SetPlaylistTrackRef(private val activity: MainActivity) : Function3<String, String, Boolean, Unit> { override fun invoke(playlistId: String, trackId: String, include: Boolean) { activity.setPlaylistTrack(playlistId, trackId, include) } }
