/*
 * Fills a produced Compose state with a group's album artwork, read on the IO dispatcher.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun ProduceStateScope<Bitmap?>.albumArtLoad(
    context: Context,
    group: GroupSummary,
) {
    // Cancelling the producer interrupts the blocking read.
    value = runInterruptible(Dispatchers.IO) { albumArtwork(context, group) }
}
