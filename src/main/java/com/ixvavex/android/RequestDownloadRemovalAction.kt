/*
 * Marks a download for removal by storing its title and discard callback in shared Compose state.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

private class RequestDownloadRemovalAction(
    private val item: OfflineDownload,
    private val removalState: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        removalState.value = item.title to item.discard
    }
}
