package com.ixvavex.android

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Keeps awaiting pointer events for as long as the pointer input is active.
internal suspend fun AwaitPointerEventScope.awaitPointerEvents() {
    // Never returns normally; only cancelling the pointer input coroutine ends this loop.
    while (true) {
        awaitPointerEvent()
    }
}
