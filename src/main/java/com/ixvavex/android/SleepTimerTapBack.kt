/*
 * Calls back on every tap anywhere in the pointer input area.
 */
package com.ixvavex.android

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.sleepTimerTapBack(
    onBack: () -> Unit,
) {
    detectTapGestures { onBack() }
}
