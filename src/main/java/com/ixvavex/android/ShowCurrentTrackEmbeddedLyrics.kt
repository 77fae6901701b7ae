/*
 * Decodes the track's cached lyrics bytes as UTF-8 text, or returns null.
 */
package com.ixvavex.android

internal class ShowCurrentTrackEmbeddedLyrics(
    private val activity: MainActivity,
    private val track: LocalTrack,
) {
    suspend fun run(): String? =
        cachedLocalLyrics(activity, track.id, track.file)?.decodeToString()
}
