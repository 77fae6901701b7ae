/*
 * Builds metadata and cover bytes for a remote track from cached info and tags, fetching album
 * artwork only when no embedded artwork exists.
 */
package com.ixvavex.android

internal suspend fun MainActivity.loadRemoteCover(track: RemoteTrack): Triple<AudioInfo, ByteArray?, ByteArray?> {
    val cachedInfo = cachedRemoteInfo(track)
    val cachedTags = cachedRemoteTags(track)
    val common = cachedInfo ?: AudioInfo("未知", null, null, null)
    // Cached tags win over cached info; artist and album then fall back to the track's own fields,
    // but title does not.
    val metadata = common.copy(
        title = cachedTags?.title ?: cachedInfo?.title,
        artist = cachedTags?.artist ?: cachedInfo?.artist ?: track.artist,
        album = cachedTags?.album ?: cachedInfo?.album ?: track.album
    )
    val embedded = remoteArtwork(track, mini = false, fallback = false)
    // The second value is the embedded artwork and the third is the album artwork, so at most one
    // of them is non-null.
    val albumArt = if (embedded == null) remoteAlbumArtwork(track, mini = false) else null
    return Triple(metadata, embedded, albumArt)
}
