/*
 * Lets the user drag along the seek bar. While dragging, sheetProgress follows the pointer as a
 * fraction of seekBarWidth and draggingSeek stays true. Seek is called only once, with the last
 * fraction, on drag end.
 */
package com.ixvavex.android

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SeekDragHandler(
    private val draggingSeek: MutableState<Boolean>,
    private val seek: (Float) -> Unit,
    private val sheetProgress: MutableFloatState,
    private val seekBarWidth: MutableFloatState
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { draggingSeek.value = true },
            onDragEnd = {
                seek(sheetProgress.floatValue)
                draggingSeek.value = false
            },
            onDragCancel = { draggingSeek.value = false },
            onDrag = { change, _ ->
                sheetProgress.floatValue = (change.position.x / seekBarWidth.floatValue).coerceIn(0f, 1f)
            })
    }
}
