package com.ixvavex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.QueueSongDropdownContent(
    song: QueueSong,
    upcoming: List<QueueSong>,
    actionsOpen: MutableState<Boolean>,
    moveQueueSong: (String, Int) -> Unit,
    removeQueueSong: (String) -> Unit,
) {
    // moveQueueSong takes the target index among the upcoming songs, as QueueSongSwipeContent
    // passes it. Each action closes the menu before calling back. Move up is disabled for the first upcoming
    // song; an empty list compares against null, leaving it enabled.
    DropdownMenuItem(
        text = { Text("Move up") },
        onClick = {
            actionsOpen.value = false
            moveQueueSong(song.id, upcoming.indexOfFirst { it.id == song.id } - 1)
        },
        enabled = song.id != upcoming.firstOrNull()?.id,
    )
    // Disabled for the last upcoming song.
    DropdownMenuItem(
        text = { Text("Move down") },
        onClick = {
            actionsOpen.value = false
            moveQueueSong(song.id, upcoming.indexOfFirst { it.id == song.id } + 1)
        },
        enabled = song.id != upcoming.lastOrNull()?.id,
    )
    DropdownMenuItem(
        text = { Text("Remove from queue") },
        onClick = {
            actionsOpen.value = false
            removeQueueSong(song.id)
        },
    )
}
