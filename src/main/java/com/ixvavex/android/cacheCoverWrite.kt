/*
 * Stores a found cover for a remote track in the track cache, refreshing its cached info only when
 * a revision exists.
 */
package com.ixvavex.android

internal suspend fun cacheCoverWrite(
    track: RemoteTrack,
    activity: MainActivity,
    info: AudioInfo,
    image: ByteArray
) {
    if (track.revision != null) {
        val refreshed = info.copy(artwork = image)
        activity.trackCache().write(
            track.id,
            track.revision,
            track.remoteInfoPart(),
            encodeCachedAudio(refreshed)
        )
    }
    // This empty marker reads back as no pending cover in pendingCoverLookup.
    activity.trackCache().write(
        track.id,
        track.revision,
        "verified-matched-cover",
        ByteArray(0)
    )
}
