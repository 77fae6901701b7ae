/*
 * Holds one track's metadata and its file, and reads the file revision and added time from that
 * file when the caller gives none.
 */
package com.ixvavex.android

import java.io.File

/**
 * These defaults are read when the object is built, so copy() keeps the old values, even with a
 * new file, unless they are passed again.
 */
data class LocalTrack(
    val id: String,
    val title: String,
    val file: File,
    val artist: String? = null,
    val album: String? = null,
    val folder: String? = null,
    val sourceKey: String? = null,
    val offlineCopy: Boolean? = null,
    val artworkPath: String? = null,
    val lyricsPath: String? = null,
    val assetsRevision: String? = null,
    val artworkRevision: String? = null,
    val lyricsRevision: String? = null,
    val sourceRevision: String? = null,
    val fileRevision: String = TrackCache.version(file),
    val albumArtist: String? = null,
    val year: String? = null,
    val addedAt: Long = file.lastModified(),
    val discNumber: Int = 0,
    val trackNumber: Int = 0,
    val offlineFileVersion: String? = null,
    val sourceFolders: List<String> = listOf()
) {
    /**
     * The specific revision wins, else assetsRevision: with artwork true, artworkRevision null and
     * assetsRevision "a1", the result is "a1".
     */
    fun sidecarRevision(artwork: Boolean): String? = if (artwork) artworkRevision ?: assetsRevision else lyricsRevision ?: assetsRevision
}
