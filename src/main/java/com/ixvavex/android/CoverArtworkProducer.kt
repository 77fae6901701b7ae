/*
 * Finds the local and remote tracks whose id equals firstId and loads cover artwork for them on
 * the IO dispatcher. The bitmap is then published as produced state.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

suspend fun ProduceStateScope<Bitmap?>.produceCover(
    context: Context,
    tracks: List<LocalTrack>,
    remoteTracks: SnapshotStateList<RemoteTrack>,
    firstId: String,
) {
    value = runInterruptible(Dispatchers.IO) {
        // Either lookup may find no match, in which case null is passed into the summary for that
        // side.
        val track = tracks.firstOrNull { it.id == firstId }
        val remote = remoteTracks.firstOrNull { it.id == firstId }
        albumArtwork(
            context,
            GroupSummary(local = track, remote = remote),
        )
    }
}
