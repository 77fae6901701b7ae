/*
 * Loads cached audio info with a cover file named by the track id, and returns it with the track.
 */
package com.ixvavex.android

import java.io.File

internal class ShowCurrentTrackInfo(
    private val activity: MainActivity,
    private val track: LocalTrack,
) {
    suspend fun run(): Pair<AudioInfo, LocalTrack> {
        val info = cachedLocalInfo(activity, track, File(activity.coverDirectory, track.id))
        val artist = track.artist ?: info.artist
        val album = track.album ?: info.album
        // The library is written only when the track lacks artist or album and the info supplies
        // one.
        val updated = if (track.artist == artist && track.album == album) {
            track
        } else {
            activity.library.setMetadata(track, artist, album)
        }
        return info to updated
    }
}
