/*
 * Stateless singleton function that maps a local track to its id.
 */
package com.ixvavex.android

private object TrackIdGetter : (LocalTrack) -> String {
    override fun invoke(track: LocalTrack): String = track.id
}
