/*
 * Renders one row of a lazy list, picking the entry at the given index from items. Tapping a
 * directory row launches state.toggleDirectory in the supplied coroutine scope. The job is stored
 * in browseTask, and the loading flag disables directory clicks until that call ends. Audio rows
 * show stream and download buttons, which hand the entry and state.entries to the caller's
 * callbacks. Other rows get no trailing content.
 */
package com.ixvavex.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Rows built with the same loading and browseTask objects share one busy flag and one running job.
 */
private class SmbEntryItem(
    private val items: List<SmbEntry>,
    private val scope: CoroutineScope,
    private val state: SmbUiState,
    private val activeSource: String,
    private val loading: MutableState<Boolean>,
    private val browseTask: MutableState<Job?>,
    private val onStream: (SmbEntry, List<SmbEntry>) -> Unit,
    private val onDownload: (SmbEntry, List<SmbEntry>) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        ListItem(
            modifier =
                Modifier.clickable(enabled = entry.directory && !loading.value) {
                    // Only one directory listing runs at a time.
                    browseTask.value?.cancel()
                    browseTask.value =
                        scope.launch {
                            // Loading is set inside the coroutine, so it turns true only once the
                            // launched job starts running.
                            loading.value = true
                            try {
                                state.toggleDirectory(activeSource, entry)
                            } finally {
                                loading.value = false
                            }
                        }
                },
            headlineContent = { Text(entry.name) },
            leadingContent = {
                Icon(
                    imageVector = if (entry.directory) Icons.Default.Folder else Icons.AutoMirrored.Filled.PlaylistPlay,
                    contentDescription = null,
                )
            },
            trailingContent = {
                when {
                    // Directory is tested first, so an entry flagged as both directory and audio
                    // gets only the chevron.
                    entry.directory ->
                        Icon(Icons.Default.ChevronRight, contentDescription = null)

                    entry.audioFile ->
                        Row {
                            // The entries list is read from state when the button is tapped, not
                            // from this row's items.
                            IconButton(onClick = { onStream(entry, state.entries) }) {
                                Icon(Icons.Default.PlayArrow, contentDescription = null)
                            }
                            IconButton(onClick = { onDownload(entry, state.entries) }) {
                                Icon(Icons.Default.Download, contentDescription = null)
                            }
                        }

                    else -> {}
                }
            },
        )
    }
}
