/*
 * Binds the active playlist and a remote track, then calls setPlaylistTrack with their ids and a
 * true flag.
 */
package com.ixvavex.android

internal class SetPlaylistTrackAction(
    private val setPlaylistTrack: (String, String, Boolean) -> Unit,
    private val active: LocalPlaylist,
    private val track: RemoteTrack,
) : () -> Unit {
    override fun invoke() {
        setPlaylistTrack(active.id, track.id, true)
    }
}
