/*
 * On disposal, clears the registered navigation snapshot provider by passing null to the
 * registration callback.
 */
package com.ixvavex.android

import androidx.compose.runtime.DisposableEffectResult

class NavigationSnapshotDisposable(
    private val registerNavigationSnapshot: ((() -> org.json.JSONObject)?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        registerNavigationSnapshot(null)
    }
}
