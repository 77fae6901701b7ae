/*
 * Callback that opens an actions menu by setting its shared open flag.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

class OpenActionsAction(
    private val actionsOpen: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        actionsOpen.value = true
    }
}
