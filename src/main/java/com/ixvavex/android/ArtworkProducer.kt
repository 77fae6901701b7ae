/*
 * Loads album artwork for a group summary on the IO dispatcher and publishes the bitmap as
 * produced Compose state.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

suspend fun ProduceStateScope<Bitmap?>.produceArtwork(
    context: Context,
    summary: GroupSummary,
) {
    // If the producing coroutine is cancelled, runInterruptible interrupts the blocking load.
    value = runInterruptible(Dispatchers.IO) {
        albumArtwork(context, summary)
    }
}
