/*
 * Fills a produceState value with an album cover, running the blocking lookup of AlbumCoverLoader
 * on the IO dispatcher.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

private suspend fun ProduceStateScope<Bitmap?>.produceAlbumCover(
    context: Context,
    tracks: List<LocalTrack>,
    remoteTracks: SnapshotStateList<RemoteTrack>,
    firstId: String,
) {
    // runInterruptible interrupts the blocking thread if the producing coroutine is cancelled.
    value = runInterruptible(Dispatchers.IO) {
        AlbumCoverLoader(context, tracks, remoteTracks, firstId)()
    }
}
