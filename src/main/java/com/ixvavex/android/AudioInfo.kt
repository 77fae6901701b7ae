package com.ixvavex.android

/** A track's metadata: the source string, artist, album, artwork, millisecond duration, and title. */
data class AudioInfo(
    val source: String,
    val artist: String?,
    val album: String?,
    val artwork: ByteArray?,
    val durationMs: Long? = null,
    val title: String? = null,
)
