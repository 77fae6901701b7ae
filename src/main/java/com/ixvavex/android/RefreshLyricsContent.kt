/*
 * Returns cached lyric text for a local track, preferring cached file lyrics, otherwise decoding
 * the cached sidecar.
 */
package com.ixvavex.android

import com.ixvavex.shared.LrcLyrics

internal suspend fun MainActivity.refreshLyricsContent(id: String, local: LocalTrack): String? =
    cachedLocalLyrics(this, id, local.file)?.decodeToString()
        ?: cachedLocalLyricsSidecar(this, id, local.sidecarRevision(false), local.lyricsPath)?.let {
            // A parse failure yields null instead of throwing.
            runCatching { LrcLyrics.contentForTag(KaraokeDecoder.parse(it)) }.getOrNull()
        }
