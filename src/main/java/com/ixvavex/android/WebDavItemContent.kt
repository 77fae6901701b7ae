/*
 * Shows one saved WebDAV server as a chip, with its display name above its URL. Clicking the chip
 * loads that server into the screen state. The click writes to the WebDavUiState references passed
 * to the constructor: first the connection fields and start path, then it empties the entry list
 * and status, and last it records the server id.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

// Content of one saved-server row in the WebDAV screen's lazy list.
private class WebDavItemContent(
    private val items: List<SavedWebDav>,
    private val state: WebDavUiState,
    private val urlDelegate: WebDavUiState,
    private val userDelegate: WebDavUiState,
    private val passwordDelegate: WebDavUiState,
    private val currentDelegate: WebDavUiState,
    private val entriesDelegate: WebDavUiState,
    private val statusDelegate: WebDavUiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws
        // IndexOutOfBoundsException.
        val dav = items[index]
        AssistChip(
            onClick = {
                // Fill the connection form from the saved server and reset browsing.
                urlDelegate.url = dav.url
                userDelegate.username = dav.username
                passwordDelegate.password = dav.password
                currentDelegate.currentPath = dav.path
                entriesDelegate.entries = emptyList()
                statusDelegate.status = ""
                state.currentServerId = dav.id
            },
            label = {
                Column {
                    // Each text is capped at one line with an ellipsis, so a long name or URL
                    // keeps the chip to two text lines.
                    Text(dav.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(dav.url, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
        )
    }
}
