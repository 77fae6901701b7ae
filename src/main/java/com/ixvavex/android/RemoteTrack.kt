/*
 * Describes one remote track by source and path, with optional tags and revision strings for the
 * track, its artwork and its lyrics.
 */
package com.ixvavex.android

data class RemoteTrack(
    val source: String,
    val path: String,
    val title: String,
    val smb: Boolean,
    val addedAt: Long = 0L,
    val artist: String? = null,
    val album: String? = null,
    val revision: String? = null,
    val assetsRevision: String? = null,
    val artworkPath: String? = null,
    val lyricsPath: String? = null,
    val artworkRevision: String? = null,
    val lyricsRevision: String? = null,
    val albumArtist: String? = null,
    val year: String? = null,
    val discNumber: Int = 0,
    val trackNumber: Int = 0
) {
    // Id built from the source and the path
    val id: String get() = "remote:$source:$path"
    /**
     * Picks the artwork or lyrics revision and falls back to assetsRevision, so the result is null
     * only when both are null.
     */
    fun sidecarRevision(artwork: Boolean): String? = (if (artwork) artworkRevision else lyricsRevision) ?: assetsRevision
}
