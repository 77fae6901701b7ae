/*
 * Gives the header the songs' formatted total length, or null.
 */
package com.ixvavex.android

import android.content.Context

internal suspend fun collectionHeaderDuration(context: Context, local: List<LocalTrack>, remote: List<RemoteTrack>): String? = collectionDuration(context, local, remote)
