package com.ixvavex.android

import android.content.Context

/**
 * Yields null when both tracks are null or neither has cached info.
 */
internal class TrackInfoLoader(
    private val local: LocalTrack?,
    private val remote: RemoteTrack?,
    private val context: Context
) {
    // Falls back to the remote track when no cached local info is available
    suspend operator fun invoke(): AudioInfo? =
        local?.let { cachedLocalInfo(context, it) }
            ?: remote?.let { cachedRemoteInfo(context, it) }
}
