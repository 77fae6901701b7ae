/*
 * Builds a pointer-input block that closes the dialog on a horizontal swipe starting within 28dp
 * of the left edge and covering at least 56dp; if saving is true when the block starts, it returns
 * without listening.
 */
package com.ixvavex.android

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// Swipe from the left edge to close the dialog, unless a save is in progress.
internal fun coverDragHandler(
    saving: MutableState<Boolean>,
    close: () -> Unit,
): suspend PointerInputScope.() -> Unit = {
    if (!saving.value) {
        var total = 0f
        var armed = false
        detectHorizontalDragGestures(
            onDragStart = { offset ->
                armed = offset.x <= 28.dp.toPx()
                total = 0f
            },
            onDragEnd = {
                if (armed && total >= 56.dp.toPx()) close()
            },
            onHorizontalDrag = { change, dragAmount ->
                if (armed) {
                    // Signed deltas are summed, so dragging back reduces the total: +70 then -20
                    // at density 1 leaves 50, below 56, and no close.
                    total += dragAmount
                    change.consume()
                }
            },
        )
    }
}
