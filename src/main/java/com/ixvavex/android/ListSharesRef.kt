/*
 * Bundles the focus manager, coroutine scope and the connection and result states so listShares
 * can run as a no-argument callback. It passes the state holders themselves rather than their
 * values, so listShares sees whatever they hold at the moment of the call.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

internal class ListSharesRef(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val port: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val shares: MutableState<List<String>>,
    private val shareStatus: MutableState<String?>,
    private val host: MutableState<String>,
    private val user: MutableState<String>,
    private val password: MutableState<String>,
    private val domain: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        listShares(
            focus = focus,
            scope = scope,
            port = port,
            busy = busy,
            shares = shares,
            shareStatus = shareStatus,
            host = host,
            user = user,
            password = password,
            domain = domain,
        )
    }
}
