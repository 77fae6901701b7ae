/*
 * Calls back when a horizontal drag that starts within 28 dp of the left edge travels far enough,
 * consuming only those edge drags.
 */
package com.ixvavex.android

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.sleepTimerSwipeBack(
    onBack: () -> Unit,
) {
    var fromEdge = false
    var totalDrag = 0f
    detectHorizontalDragGestures(
        onDragStart = { start ->
            fromEdge = start.x <= 28.dp.toPx()
            totalDrag = 0f
        },
        onDragEnd = {
            if (fromEdge && totalDrag >= 56.dp.toPx()) onBack()
        },
    ) { change, dragAmount ->
        if (fromEdge) {
            // The sum is signed, so dragging right and then back left lowers the total checked
            // against 56 dp at drag end.
            totalDrag += dragAmount
            change.consume()
        }
    }
}
