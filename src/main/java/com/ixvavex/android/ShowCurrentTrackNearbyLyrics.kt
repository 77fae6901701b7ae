/*
 * Loads cached lyrics bytes from the track's lyricsPath, keyed by id and sidecar revision,
 * possibly null.
 */
package com.ixvavex.android

internal class ShowCurrentTrackNearbyLyrics(
    private val activity: MainActivity,
    private val track: LocalTrack,
) {
    suspend fun run(): ByteArray? =
        cachedLocalLyricsSidecar(
            activity,
            track.id,
            track.sidecarRevision(false),
            track.lyricsPath,
        )
}
