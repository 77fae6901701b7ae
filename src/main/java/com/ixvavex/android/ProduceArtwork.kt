/*
 * Decodes the current track's artwork bytes into a preview bitmap on the Default dispatcher, and
 * publishes null when there is no artwork.
 */
package com.ixvavex.android

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.produceArtwork(audioInfo: AudioInfo?) {
    value = audioInfo?.artwork?.let { bytes ->
        withContext(Dispatchers.Default) { decodeArtworkPreview(bytes) }
    }
}
