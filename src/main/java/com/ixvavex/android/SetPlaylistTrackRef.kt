package com.ixvavex.android

/**
 * All three arguments go to setPlaylistTrack in the same order they were received.
 */
internal class SetPlaylistTrackRef(private val activity: MainActivity) : Function3<String, String, Boolean, Unit> { override fun invoke(p1: String, p2: String, p3: Boolean) { activity.setPlaylistTrack(p1, p2, p3) } }
