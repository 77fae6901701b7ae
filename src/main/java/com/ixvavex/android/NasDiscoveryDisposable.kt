/*
 * Stops the wrapped discovery when the disposable effect is disposed.
 */
package com.ixvavex.android

import androidx.compose.runtime.DisposableEffectResult

internal class NasDiscoveryDisposable(
    private val discovery: NasDiscovery,
) : DisposableEffectResult {
    override fun dispose() {
        discovery.stop()
    }
}
