/*
 * Labels a download's retry control with the resume text when paused, otherwise the retry text.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RetryLabel(item: OfflineDownload) {
    Text(if (item.phase == OfflinePhase.Paused) "恢复" else "重试")
}
