/*
 * Keeps a pointer input block suspended, awaiting each pointer event and ignoring it until the
 * input scope is cancelled.
 */
package com.ixvavex.android

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object PointerEventHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { awaitPointerEvents() }
    }
}
