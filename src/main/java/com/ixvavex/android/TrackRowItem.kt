package com.ixvavex.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One remote track row: its title and a button whose click goes to SetPlaylistTrackAction.
 */
internal class TrackRowItem(
    private val items: List<RemoteTrack>,
    private val setPlaylistTrack: (String, String, Boolean) -> Unit,
    private val active: LocalPlaylist
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val track = items[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all width left over by the button, pushing the button to
            // the end.
            Text("☁ " + track.title, Modifier.weight(1f).padding(vertical = 12.dp), color = Primary)
            // The click callback is rebuilt when the setter, the active playlist or the track
            // changes.
            val onClick = remember(setPlaylistTrack, active, track) { SetPlaylistTrackAction(setPlaylistTrack, active, track) }
            TextButton(onClick, content = MainActivitySingletons.addButtonText)
        }
    }
}
