/*
 * Renders one downloads-list card for the entry at a given index, using the item list, a shared
 * busy flag and a removal state passed in at construction. It shows the title, then branches on
 * the entry's phase: a progress bar and pause button while running, a text while finishing, and
 * resume and remove buttons when paused or failed. Remove only writes the entry into the shared
 * removal state, which the owner acts on.
 */
package com.ixvavex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// One card of the offline downloads list: title plus controls depending on the phase.
class OfflineDownloadItemContent(
    private val items: List<OfflineDownload>,
    private val busy: Boolean,
    private val removal: MutableState<OfflineDownload?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the items list, or this lookup throws.
        val download = items[index]
        Column(
            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp)).padding(12.dp),
        ) {
            Text(download.title, fontWeight = FontWeight.SemiBold)
            when (download.phase) {
                OfflinePhase.Running -> {
                    // A null fraction means the progress is unknown, so an indeterminate bar is
                    // shown instead.
                    if (download.fraction == null) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else {
                        // The fallback to 0f only satisfies nullability, because this branch runs
                        // only when the fraction is non-null.
                        LinearProgressIndicator(progress = { download.fraction ?: 0f }, modifier = Modifier.fillMaxWidth())
                    }
                    TextButton(onClick = download.pause, content = OfflineDownloadsScreenSingletons.pauseButtonText)
                }
                OfflinePhase.Finishing -> Text("正在保存")
                // Both phases share one layout, and a non-null error replaces the default label
                // and changes the button label.
                OfflinePhase.Paused, OfflinePhase.Failed -> {
                    Text(download.error ?: "已暂停")
                    Row {
                        // Only resume is disabled while busy. Pause and remove stay enabled.
                        TextButton(onClick = download.resume, enabled = !busy) {
                            Text(if (download.error != null) "重试" else "继续")
                        }
                        // Marks the entry for removal; the screen handles the actual removal.
                        val request: () -> Unit = remember(download) { { removal.value = download } }
                        TextButton(onClick = request) { Text("移除") }
                    }
                }
            }
        }
    }
}
