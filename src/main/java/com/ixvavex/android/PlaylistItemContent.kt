/*
 * Draws one playlist row for a lazy list: a 64dp cover, the playlist name and its track count,
 * then trailing controls. The controls depend on playlistSorting. When it is on, the row shows
 * move-up and move-down buttons that call movePlaylist. When it is off, the row shows an overflow
 * button that opens a dropdown menu. Tapping the main area hands the playlist to
 * OpenPlaylistAction with selectedPlaylist and playlistOpen. The cover is loaded off the
 * composition through produceState and stays empty until a bitmap arrives.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.heightIn
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the caller's lists and shared MutableStates so each row can read and write them. items is
 * indexed by row position, while playlists is only used to find a playlist's position when
 * deciding which move buttons are enabled.
 */
internal class PlaylistItemContent(
    private val items: List<LocalPlaylist>,
    private val context: Context,
    private val tracks: List<LocalTrack>,
    private val remoteTracks: SnapshotStateList<RemoteTrack>,
    private val selectedPlaylist: MutableState<String?>,
    private val playlistOpen: MutableState<Boolean>,
    private val playlistSorting: MutableState<Boolean>,
    private val playlists: List<LocalPlaylist>,
    private val movePlaylist: (String, Int) -> Unit,
    private val playlistName: MutableState<String>,
    private val playlistDialog: MutableState<String?>,
    private val playlistDeleteTarget: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val playlist = items[index]
        // Keyed by playlist.id, so a slot reused for a different playlist starts with its menu
        // closed.
        val menuOpen = remember(playlist.id) { mutableStateOf(false) }
        // Null for an empty playlist, in which case no cover is requested.
        val firstTrackId = playlist.trackIds.firstOrNull()
        // The artwork of the playlist's first track serves as its cover
        val cover by produceState<Bitmap?>(null, firstTrackId) {
            // The producer starts with a null value and restarts whenever firstTrackId changes, so
            // adding a new first track refreshes the cover.
            firstTrackId?.let { produceCover(context, tracks, remoteTracks, it) }
        }
        // The fixed 88dp height keeps every row the same size. The weighted inner Row takes
        // whatever width the trailing controls leave.
        Row(Modifier.fillMaxWidth().height(88.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f).fillMaxHeight().clickable(onClick = OpenPlaylistAction(playlist, selectedPlaylist, playlistOpen)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The gradient fills the clipped square and shows around the fallback icon while
                // no cover bitmap exists.
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brush.linearGradient(artworkTones(0xFF49346D, 0xFF253E61))),
                    contentAlignment = Alignment.Center
                ) {
                    // Crop scales the bitmap to fill the whole 64dp square. If cover is null, the
                    // playlist icon is drawn instead.
                    cover?.let {
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } ?: Icon(
                        painterResource(R.drawable.bm_playlist),
                        contentDescription = null,
                        modifier = Modifier.size(27.dp),
                        tint = primary
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(playlist.name, color = primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // The count is the length of trackIds, so a repeated id is counted each time.
                    Text("${playlist.trackIds.size} 首", color = secondary, fontSize = 12.sp)
                }
            }
            // In sorting mode the move buttons replace the menu, so the menu actions are
            // unreachable until sorting ends.
            if (playlistSorting.value) {
                Row(verticalAlignment = Alignment.Top) {
                    // Enabled state comes from the playlist's position in playlists, not from
                    // index. For example, with three playlists the first (position 0) has up
                    // disabled and the last (position 2, equal to lastIndex) has down disabled.
                    val hasPrevious = playlists.indexOf(playlist) > 0
                    TextButton(
                        onClick = MovePlaylistUpAction(movePlaylist, playlist),
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = hasPrevious
                    ) { ShapeWord(painterResource(R.drawable.bw_scroll), "上移", modifier = Modifier.size(19.dp)) }
                    val hasNext = playlists.indexOf(playlist) < playlists.lastIndex
                    TextButton(
                        onClick = MovePlaylistDownAction(movePlaylist, playlist),
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = hasNext
                    ) { ShapeWord(painterResource(R.drawable.bw_scroll_down), "下移", modifier = Modifier.size(19.dp)) }
                }
            } else {
                Box(contentAlignment = Alignment.TopStart) {
                    // The button toggles the menu, so tapping it while the menu is open closes it
                    // again.
                    ShapeButton(onClick = { menuOpen.value = !menuOpen.value }, modifier = Modifier.heightIn(min = 48.dp)) {
                        PlaylistMoreIcon(playlist)
                    }
                    // The dropdown is anchored to the surrounding Box at TopStart. Dismissing it
                    // through CloseRowMenuAction resets menuOpen.
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = CloseRowMenuAction(menuOpen)
                    ) {
                        // menuOpen is passed in so the menu entries can close the menu, and the
                        // dialog states let them start rename or delete flows.
                        PlaylistMenuButton(
                            menuOpen,
                            playlist,
                            playlists,
                            movePlaylist,
                            playlistName,
                            playlistDialog,
                            playlistDeleteTarget
                        )
                    }
                }
            }
        }
    }
}
