/*
 * Wraps back(onDismiss, failure) as a reusable no-argument function object.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

internal class BackRef(
    private val onDismiss: () -> Unit,
    private val failure: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        back(onDismiss, failure)
    }
}
