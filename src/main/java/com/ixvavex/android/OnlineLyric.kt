/*
 * One online lyric result with synced text and optional album and duration.
 */
package com.ixvavex.android

data class OnlineLyric(
    val id: Long,
    val title: String,
    val artist: String,
    val synced: String,
    val album: String? = null,
    val duration: Double? = null,
)
