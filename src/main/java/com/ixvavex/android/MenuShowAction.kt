/*
 * Wraps a call to setMenu with true on one menu state as a no-argument callback.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

internal class MenuShowAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setMenu(menu, true)
    }
}
