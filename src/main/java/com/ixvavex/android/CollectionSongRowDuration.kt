package com.ixvavex.android

import android.content.Context

/**
 * A non-null local cached duration wins; otherwise any cached remote info supplies the result.
 */
internal fun collectionSongRowDuration(local: LocalTrack?, remote: RemoteTrack?, context: Context): Long? {
    local?.let {
        val ms = cachedLocalInfo(context, it).durationMs
        if (ms != null) return@collectionSongRowDuration ms
    }
    remote?.let {
        val info = cacheOnlyRemoteInfo(context, it)
        if (info != null) return@collectionSongRowDuration info.durationMs
    }
    return null
}
