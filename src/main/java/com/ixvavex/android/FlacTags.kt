package com.ixvavex.android

/**
 * Text fields are null when absent; numbers use 0 instead.
 */
data class FlacTags(
    val title: String?,
    val artist: String?,
    val album: String?,
    val lyrics: String? = null,
    val albumArtist: String? = null,
    val year: String? = null,
    /** 光盘号。0 表示未读到 */
    val discNumber: Int = 0,
    /** 音轨号。0 表示未读到 */
    val trackNumber: Int = 0
)
