/*
 * Click handler object that opens a row's menu by setting its flag.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

class OpenRowMenuAction(
    private val rowMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = true
    }
}
