/*
 * Fills a Compose produce-state scope with album artwork, loading it through albumArtwork on the
 * IO dispatcher.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

private data class AlbumArtworkProducer(
    private val context: Context,
    private val summary: GroupSummary?,
) : suspend (ProduceStateScope<Bitmap?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Bitmap?>) {
        // runInterruptible lets cancelling the producing coroutine interrupt a blocking load
        // instead of waiting for it to finish.
        scope.value = runInterruptible(Dispatchers.IO) {
            albumArtwork(
                context,
                summary,
            )
        }
    }
}
