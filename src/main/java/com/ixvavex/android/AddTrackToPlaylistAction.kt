package com.ixvavex.android

internal class AddTrackToPlaylistAction(
    private val playlist: LocalPlaylist,
    private val track: LocalTrack,
    private val setPlaylistTrack: (String, String, Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Passes true as the flag; RemoveFromCollectionAction passes false here.
        setPlaylistTrack(playlist.id, track.id, true)
    }
}
