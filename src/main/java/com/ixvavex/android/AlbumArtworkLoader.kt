/*
 * Loads a group's album artwork on the IO dispatcher into a produceState value.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

suspend fun ProduceStateScope<Bitmap?>.loadAlbumArtwork(context: Context, summary: GroupSummary) {
    // Cancellation interrupts the blocking load.
    value = runInterruptible(Dispatchers.IO) { albumArtwork(context, summary) }
}
