/*
 * Renders one row of a lazy list of downloaded tracks and is called by index as the list's item
 * content. It looks up the track and shows its title and formatted file size. It also builds two
 * remembered click handlers: the text area calls play, and the Delete button sets the shared
 * removalDelegate flag before calling delete.
 */
package com.ixvavex.android

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Row for one downloaded track: tapping the text plays it, the button deletes it. */
private class OfflineItemContent(
    private val items: List<LocalTrack>,
    private val play: (LocalTrack) -> Unit,
    private val delete: (LocalTrack) -> Unit,
    private val context: Context,
    private val removalDelegate: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or this lookup throws.
        val track = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all width the Delete button leaves, so long titles cannot
            // push the button out.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = remember(play, track) { track.playAction() })
                    .padding(vertical = 12.dp),
            ) {
                Text(track.title, fontWeight = FontWeight.SemiBold)
                // The file's byte length is read again on every recomposition and shown as a
                // readable size string.
                Text(Formatter.formatFileSize(context, track.file.length()))
            }
            // Keyed on track and delete, so a new handler is built only when either changes.
            TextButton(onClick = remember(track, delete) { track.deleteAction() }) {
                Text("Delete")
            }
        }
    }

    private fun LocalTrack.playAction(): () -> Unit = { play(this) }

    /**
     * The flag is set first, so it is already true while delete runs.
     */
    private fun LocalTrack.deleteAction(): () -> Unit = { removalDelegate.value = true; delete(this) }
}
