/*
 * Fetches online cover bytes matching title, artist, album and duration.
 */
package com.ixvavex.android

internal suspend fun coverImageLookup(info: AudioInfo): ByteArray? = OnlineArtwork.findTrack(
    info.title,
    info.artist,
    info.album,
    info.durationMs
)
