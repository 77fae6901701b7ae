/*
 * Renders one entry of a WebDAV listing as a Compose row, picked by index from the list held by
 * the class. The class holds the screen's shared state objects and callbacks and passes them on to
 * helper objects. A tap on the row runs WebDavClickAction with that row's entry. For non-directory
 * entries, the button's click handler, the menu's dismiss handler and the menu content all receive
 * the same expanded MutableState.
 */
package com.ixvavex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * One row of the WebDAV entry list. The row is clickable while nothing is loading;
 * audio files additionally get a button that opens a dropdown menu.
 */
internal class WebDavEntryItem(
    private val items: List<DavEntry>,
    private val loading: MutableState<Boolean>,
    private val activeSource: String?,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val url: WebDavUiState,
    private val status: WebDavUiState,
    private val browseTask: MutableState<kotlinx.coroutines.Job?>,
    private val state: WebDavUiState,
    private val user: WebDavUiState,
    private val password: WebDavUiState,
    private val current: WebDavUiState,
    private val entries: WebDavUiState,
    private val showSettings: MutableState<Boolean>,
    private val onStream: (String?) -> Unit,
    private val onPlay: (String?, String?) -> Unit,
) {
    /**
     * Operator invoke lets an instance be called like a composable function from a lazy list's
     * item block, passing the item's index.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items[index] throws IndexOutOfBoundsException for an index outside the list, so index is
        // expected to come from a lazy list sized by this same list.
        val entry = items[index]
        // Menu open state, reset whenever the row shows a different entry
        val expanded = remember(entry.url) {
            mutableStateOf(false)
        }
        // Padding is applied last, so the clickable area and rounded surface span the whole row
        // including the 12 dp inset.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
                .clickable(
                    enabled = !loading.value,
                    onClick = WebDavClickAction(
                        entry,
                        activeSource,
                        keyboard,
                        scope,
                        url,
                        status,
                        browseTask,
                        state,
                        loading,
                        user,
                        password,
                        current,
                        entries,
                        showSettings
                    )
                )
                .padding(12.dp)
        ) {
            // entry.directory picks the glyph here, the subtitle below and the trailing element at
            // the end of the row.
            Text(
                text = if (entry.directory) "▣" else "♫",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width the icon, spacer and trailing
            // element leave, so a long name cannot push the trailing control off the row.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f)
            ) {
                // With maxLines = 1 a long name is cut to a single line, keeping every row the
                // same height.
                Text(text = entry.name, maxLines = 1)
                Text(
                    text = if (entry.directory) "文件夹" else "音频文件",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Directories show only a chevron and rely on the row click; audio entries get the
            // menu button instead.
            if (entry.directory) {
                Text(text = "›", style = MaterialTheme.typography.titleLarge)
            } else {
                // The Box wraps the button and menu so the DropdownMenu is placed relative to the
                // button's position in the row.
                Box(contentAlignment = Alignment.TopStart) {
                    // Keying remember on expanded keeps one handler object across recompositions
                    // until the entry URL changes and a new state object is made.
                    TextButton(onClick = remember(expanded) { TextButtonClick(expanded) }) {
                    }
                    // The menu content gets the shared expanded state together with the entry, the
                    // stream and play callbacks, and the url, user, password and state objects.
                    DropdownMenu(
                        expanded = expanded.value,
                        onDismissRequest = remember(expanded) { DropdownDismiss(expanded) },
                        content = {
                            DropdownContent(
                                expanded,
                                onStream,
                                entry,
                                state,
                                onPlay,
                                url,
                                user,
                                password
                            )
                        }
                    )
                }
            }
        }
    }
}
