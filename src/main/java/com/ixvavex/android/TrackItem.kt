/*
 * Draws one row of a track list, taking the track by index: the title fills the spare width and a
 * trailing text button uses a shared label. Pressing the button runs an AddTrackToPlaylistAction
 * built from the active playlist, the track and the setPlaylistTrack callback given at
 * construction.
 */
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

internal class TrackItem(
    private val items: List<LocalTrack>,
    private val setPlaylistTrack: (String, String, Boolean) -> Unit,
    private val active: LocalPlaylist,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val track = items[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                track.title,
                modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                color = primary,
            )
            // Remembered on the callback, the playlist and the track, so recomposition reuses the
            // same action until one of them changes.
            val onClick =
                remember(
                    setPlaylistTrack,
                    active,
                    track,
                ) { AddTrackToPlaylistAction(active, track, setPlaylistTrack) }
            TextButton(
                onClick = onClick,
                content = MainActivitySingletons.addButtonText,
            )
        }
    }
}
