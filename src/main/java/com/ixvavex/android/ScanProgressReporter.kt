/*
 * Adapts a two-int callback so scan progress reaches the activity's scanProgress.
 */
package com.ixvavex.android

internal class ScanProgressReporter(
    private val activity: MainActivity,
) : (Int, Int) -> Unit {
    override fun invoke(importedCount: Int, discoveredCount: Int) {
        activity.scanProgress(importedCount, discoveredCount)
    }
}
