/*
 * Turns a horizontal drag into a toggle of showLyricsPage, sharing Compose state with its owner.
 * Drag start raises draggingPage and zeroes pageDrag. Each move adds to pageDrag and, unless
 * reduceMotion is set, publishes gestureProgress. Drag end toggles the page only if the swipe went
 * far enough in the opening or closing direction.
 */
package com.ixvavex.android

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class PageSwipeHandler(
    private val draggingPage: MutableState<Boolean>,
    private val pageDrag: MutableFloatState,
    private val showLyricsPage: MutableState<Boolean>,
    private val reduceMotion: MutableState<Boolean>,
    private val gestureProgress: MutableState<Float?>
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        try {
            detectHorizontalDragGestures(onDragStart = {
                draggingPage.value = true
                pageDrag.floatValue = 0f
            }, onDragEnd = {
                // Left swipe opens the lyrics page, right swipe closes it
                val forward = !showLyricsPage.value
                val distance = if (forward) -pageDrag.floatValue else pageDrag.floatValue
                if (distance >= 72.dp.toPx()) {
                    showLyricsPage.value = !showLyricsPage.value
                }
                draggingPage.value = false
            }, onDragCancel = { draggingPage.value = false }, onHorizontalDrag = { _, drag ->
                pageDrag.floatValue += drag
                if (!reduceMotion.value) {
                    val forward = !showLyricsPage.value
                    val distance = if (forward) -pageDrag.floatValue else pageDrag.floatValue
                    // Progress hits its 0.78 cap at about 195 dp, so a 125 dp swipe gives 0.5; a
                    // drag in the wrong direction clamps to 0.
                    val progress = (distance / 250.dp.toPx()).coerceIn(0f, 0.78f)
                    // With lyrics shown, progress counts down from 1, so closing uses the same
                    // value scale as opening.
                    gestureProgress.value = if (showLyricsPage.value) 1f - progress else progress
                }
            })
        } finally {
            // Resets the flag even if the gesture coroutine is cancelled mid-drag.
            draggingPage.value = false
        }
    }
}
