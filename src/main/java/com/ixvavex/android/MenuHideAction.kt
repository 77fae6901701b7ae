/*
 * Wraps a call to setMenu with false on one menu state as a no-argument callback.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

internal class MenuHideAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setMenu(menu, false)
    }
}
