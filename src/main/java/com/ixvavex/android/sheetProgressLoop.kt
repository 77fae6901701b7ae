/*
 * Copies playback progress and position into sheet state in an endless loop that ends only when
 * the calling coroutine is cancelled.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.ixvavex.shared.LyricLine

import kotlinx.coroutines.delay

internal suspend fun sheetProgressLoop(
    progress: () -> Float,
    playbackPosition: () -> Long,
    playing: Boolean,
    lyrics: List<LyricLine>,
    draggingSeek: MutableState<Boolean>,
    sheetProgress: MutableFloatState,
    sheetPosition: MutableLongState,
) {
    while (true) {
        // The progress value is left untouched during a seek drag, so the dragged value is kept.
        if (!draggingSeek.value) sheetProgress.floatValue = progress()
        sheetPosition.longValue = playbackPosition()
        // Polls every 50 ms while playing with lyrics, otherwise every 500 ms. The playing and
        // lyrics values are fixed for each call.
        delay(if (playing && lyrics.isNotEmpty()) 50L else 500L)
    }
}
