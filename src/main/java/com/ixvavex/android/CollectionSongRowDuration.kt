/*
 * Works out song lengths from cached track info: one song's length in milliseconds, and the
 * formatted total for a list.
 */
package com.ixvavex.android

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A local track with no cached length falls through to the remote one; the result is null when
 * neither yields a length.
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

// The songs' total length, or null while one of them has no known length.
internal suspend fun collectionDuration(context: Context, local: List<LocalTrack>, remote: List<RemoteTrack>): String? = withContext(Dispatchers.IO) {
    // The cache reads block, so they run on the IO dispatcher.
    val lengths = local.map { collectionSongRowDuration(it, null, context) } + remote.map { collectionSongRowDuration(null, it, context) }
    // Example: lengths 1000 and 2000 give a formatted 3000 ms total, while an empty list or any
    // null or zero length gives null.
    lengths.takeIf { it.isNotEmpty() && it.all { ms -> ms != null && ms > 0 } }?.let { formatPlaybackTime(it.sumOf { ms -> ms!! }) }
}
