/*
 * Click handler object that closes a row's menu by clearing its flag.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

class CloseRowMenuAction(
    private val rowMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = false
    }
}
