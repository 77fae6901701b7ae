/*
 * Shows the offline downloads screen with three tabs: downloads in progress, finished downloads
 * and failed downloads. All data comes in as parameters, and the screen hands user actions back
 * through callbacks. Starting, retrying and cancelling a pending download are the exception, as
 * they call OfflineStore directly. The only state kept here is two dialog flags. Every destructive
 * or starting action first sets a confirmation, and a single shared dialog at the end runs that
 * action only after the user accepts.
 */
package com.ixvavex.android

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * selectedTab is owned by the caller and changed through selectTab. 0 is the running tab, 1 the
 * finished tab and 2 the failed tab. Sizes are read from the track files, and limitMiB is in MiB,
 * where 0 means no limit.
 */
@Composable
internal fun OfflineDownloadsScreen(
    tracks: List<LocalTrack>,
    pending: List<OfflineDownload>,
    limitMiB: Int,
    setLimit: (Int) -> Unit,
    play: (LocalTrack) -> Unit,
    delete: (LocalTrack) -> Unit,
    back: () -> Unit,
    selectedTab: Int,
    selectTab: (Int) -> Unit
) {
    var showLimitDialog by remember { mutableStateOf(false) }
    // Holds the message and action of the next confirmation dialog. Non-null shows the dialog at
    // the end, and setting it again replaces any pending confirmation, so only one action can wait
    // at a time.
    var confirmation by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // The download whose card asked to remove it, confirmed before its part is discarded.
    val removal = remember { mutableStateOf<OfflineDownload?>(null) }
    val context = LocalContext.current
    // True while any download is Running or Finishing. It hides the individual start button on
    // pending entries that have not failed.
    val hasRunning = pending.any {
        it.phase == OfflinePhase.Running || it.phase == OfflinePhase.Finishing
    }
    // Failed downloads are listed only on the failed tab, all others only on the running tab
    val visiblePending = pending.filter { (it.phase == OfflinePhase.Failed) == (selectedTab == 2) }
    // Re-sums the file lengths only when a different tracks list arrives. A file that grows under
    // an unchanged list keeps the old total, and pending downloads never count.
    val totalSize = remember(tracks) { tracks.sumOf { it.file.length() } }
    Column(Modifier.fillMaxHeight()) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(56.dp),
            contentAlignment = Alignment.Center
        ) {
            // The back button sits at the start edge inside the same Box, so the title stays
            // centred on the full width.
            ShapeButton(onClick = back, modifier = Modifier.align(Alignment.CenterStart), content = OfflineDownloadsScreenSingletons.backIcon)
            Text("离线下载", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
        // selectableGroup with Role.Tab on each child lets accessibility services announce the
        // three boxes as one tab row.
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().selectableGroup()) {
            // The index i is the tab number that selectedTab, the filter above and the list below
            // compare against.
            listOf("进行中", "完成", "失败").forEachIndexed { i, label ->
                val selected = i == selectedTab
                val tabColor = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = selected,
                            onClick = { selectTab(i) },
                            role = Role.Tab
                        ),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // IntrinsicSize.Max sizes the column to its label, so the indicator below is
                    // as wide as the text rather than the whole tab.
                    Column(
                        modifier = Modifier.padding(start = 4.dp).width(IntrinsicSize.Max)
                    ) {
                        Text(
                            text = label,
                            color = tabColor,
                            fontSize = 16.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                        Spacer(Modifier.height(4.dp))
                        // The indicator is always laid out and only made transparent when
                        // unselected, so switching tabs does not change the row height.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(3.dp)
                                .background(
                                    if (selected) tabColor else Color.Transparent,
                                    RoundedCornerShape(2.dp)
                                )
                        )
                    }
                }
            }
        }
        OutlinedButton(
            onClick = { showLimitDialog = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Shows the total size of finished tracks beside the current limit label. Tapping the
            // button opens the limit dialog.
            Text("${Formatter.formatFileSize(context, totalSize)} · 上限 ${offlineLimitLabel(limitMiB)}")
        }
        LazyColumn(
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().weight(1f)
        ) {
            if (selectedTab == 1) {
                // The empty message goes in as its own item because items() on an empty list adds
                // nothing.
                if (tracks.isEmpty()) {
                    item(content = OfflineDownloadsScreenSingletons.noOfflineSongsText)
                }
                // Keys must be unique within the list, since LazyColumn rejects a repeated key.
                // Keys also keep each row's state attached to its track when the list reorders.
                items(tracks, key = { it.id }) { track ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only the text column plays the track, so tapping the delete button never
                        // starts playback.
                        Column(
                            Modifier
                                .weight(1f)
                                .clickable { play(track) }
                        ) {
                            Text(
                                listOfNotNull(track.title, track.artist).joinToString(" · "),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Reads the file length again each time this row composes, separate
                            // from the cached total.
                            Text(Formatter.formatFileSize(context, track.file.length()))
                        }
                        // Deleting only sets a confirmation, and delete runs after the user
                        // accepts the dialog.
                        TextButton(onClick = {
                            confirmation = "删除 ${track.title} 的离线文件？" to DeleteTrackAction(delete, track)
                        }, content = OfflineDownloadsScreenSingletons.deleteButtonText)
                    }
                }
            } else {
                if (visiblePending.isEmpty()) {
                    item { Text(if (selectedTab == 2) "暂无失败下载" else "暂无进行中的下载") }
                }
                // Keyed by playback id, which must be unique among the entries shown on this tab.
                // Each card shows its phase: progress and 暂停, 正在保存, or 已暂停 or its error with
                // 继续/重试 and 移除.
                val card = OfflineDownloadItemContent(visiblePending, false, removal)
                items(visiblePending.size, key = { visiblePending[it].id }) { index ->
                    val download = visiblePending[index]
                    val failed = download.phase == OfflinePhase.Failed
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            card(this@items, index)
                        }
                        // Failed entries can always be retried. A waiting entry can be started on
                        // its own only when nothing is Running or Finishing. For example, with one
                        // download Running, no other non-failed row shows this button.
                        if (failed || !hasRunning) {
                            TextButton(onClick = {
                                confirmation = (if (failed) "重试下载 ${download.title}？" else "开始单独下载 ${download.title}？") to {
                                    // Retry and individual start share the same call, and only the
                                    // message differs.
                                    OfflineStore.start(download)
                                }
                            }) { RetryLabel(download) }
                        }
                        TextButton(onClick = {
                            confirmation = "删除 ${download.title} 的离线文件？" to {
                                // Cancelling a pending download is confirmed with the same delete
                                // wording used for finished tracks.
                                OfflineStore.cancel(download)
                            }
                        }, content = OfflineDownloadsScreenSingletons.cancelButtonText)
                    }
                }
            }
        }
    }
    // The confirm button only closes the dialog, so the limit changes only when one of the listed
    // options is tapped.
    if (showLimitDialog) {
        AlertDialog(
            onDismissRequest = { showLimitDialog = false },
            confirmButton = { TextButton(onClick = { showLimitDialog = false }) { Text("完成") } },
            title = OfflineDownloadsScreenSingletons.offlineLimitTitle,
            text = {
                Column {
                    // Options are in MiB: 0 for no limit, and 1024, 5120 and 10240, which the
                    // label shows as 1, 5 and 10 GiB.
                    listOf(0, 1024, 5120, 10240).forEach { limit ->
                        TextButton(onClick = {
                            setLimit(limit)
                            showLimitDialog = false
                        }) { Text(offlineLimitLabel(limit)) }
                    }
                }
            }
        )
    }
    // Confirming clears the state before running the action, so the dialog closes even if the
    // action brings in new data. Dismissing or tapping outside clears it without running anything.
    // A second line is always appended saying the NAS original file is kept.
    confirmation?.let { (message, action) ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmation = null
                    action()
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { confirmation = null }, content = OfflineDownloadsScreenSingletons.cancelButtonTextAlt) },
            title = { Text("确认") },
            text = { Text("$message\nNAS 原文件会保留。") }
        )
    }
    removal.value?.let { download ->
        AlertDialog(
            onDismissRequest = { removal.value = null },
            confirmButton = { TextButton(onClick = { removal.value = null; download.discard() }, content = OfflineDownloadsScreenSingletons.deleteButtonTextAlt) },
            dismissButton = { TextButton(onClick = { removal.value = null }, content = OfflineDownloadsScreenSingletons.cancelButtonTextAlt) },
            title = OfflineDownloadsScreenSingletons.deleteOfflineTitle,
            text = { Text("${download.title}\nNAS 原文件会保留。") }
        )
    }
}

/**
 * Integer division truncates, so 5120 gives "5 GiB", 1536 gives "1 GiB" and 512 would give "0
 * GiB". Only 0 maps to the no-limit label.
 */
private fun offlineLimitLabel(limitMiB: Int): String {
    if (limitMiB == 0) return "不限"
    return "${limitMiB / 1024} GiB"
}
