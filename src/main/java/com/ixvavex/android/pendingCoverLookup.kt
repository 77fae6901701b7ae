/*
 * Reads the cached matched cover; an empty marker counts as none.
 */
package com.ixvavex.android

internal suspend fun pendingCoverLookup(activity: MainActivity, track: RemoteTrack): ByteArray? =
    activity.trackCache().read(track.id, track.revision, "verified-matched-cover")
        ?.takeIf { it.isNotEmpty() }
