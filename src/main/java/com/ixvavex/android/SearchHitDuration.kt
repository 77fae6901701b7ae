/*
 * Gets a search hit's duration from cached info, local before remote.
 */
package com.ixvavex.android

import android.content.Context

internal suspend fun searchHitDuration(hit: SearchHit, context: Context): Long? {
    hit.local?.let { local ->
        cachedLocalInfo(context, local).durationMs?.let { return it }
    }
    // Reached when the local part is absent or has no cached duration.
    hit.remote?.let { remote -> cachedRemoteInfo(context, remote)?.let { return it.durationMs } }
    return null
}
