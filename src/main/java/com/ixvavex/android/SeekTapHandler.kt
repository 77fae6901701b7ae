/*
 * Seeks in one step on a tap: the tap's x position divided by seekBarWidth, clamped to 0..1,
 * updates sheetProgress and is passed straight to seek.
 */
package com.ixvavex.android

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SeekTapHandler(
    private val seek: (Float) -> Unit,
    private val seekBarWidth: MutableFloatState,
    private val sheetProgress: MutableFloatState
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { offset ->
                sheetProgress.floatValue = (offset.x / seekBarWidth.floatValue).coerceIn(0f, 1f)
                seek(sheetProgress.floatValue)
            })
    }
}
