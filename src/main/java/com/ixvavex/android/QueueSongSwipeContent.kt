/*
 * Draws one row of the upcoming queue: a cover, title and artist in a tappable area that plays the
 * song, and a menu button whose drag and dropdown reorder or remove it. Track details come from
 * the local and remote maps by the song's id, with the local track first for the artist. The
 * caller owns the menu's open flag and the play, move and remove callbacks; this code only reads
 * and sets the flag and calls the callbacks with the song id. QueueArtwork and ListItem are the
 * smaller pieces the row and its menu use.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.QueueSongSwipeContent(
    localById: Map<String, LocalTrack>,
    song: QueueSong,
    remoteById: Map<String, RemoteTrack>,
    artworkRevisions: Map<String, Int>,
    context: Context,
    playQueueSong: (String) -> Unit,
    actionsOpen: MutableState<Boolean>,
    moveQueueSong: (String, Int) -> Unit,
    upcoming: List<QueueSong>,
    removeQueueSong: (String) -> Unit
) {
    // Both lookups use the queue entry's id, and either may be missing.
    val local = localById[song.id]
    val remote = remoteById[song.id]
    // The producer is keyed on the song id and its artwork revision, so bumping the revision for
    // this id reruns it; changes to the track maps alone do not, because local and remote are not
    // keys.
    val artwork by produceState<Bitmap?>(
        initialValue = null,
        song.id,
        artworkRevisions[song.id]
    ) {
        // local and remote may both be null here; the value is then null.
        queueCover(local, remote, context)
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 84.dp)
            .background(background),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives this tappable area all the width the menu button doesn't take, so a long
        // title is cut to one line instead of pushing the button off the row.
        Row(
            Modifier.weight(1f).clickable { playQueueSong(song.id) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            QueueArtwork(artwork, surface, accent)
            Column(Modifier.padding(start = 14.dp)) {
                Text(
                    song.title,
                    color = primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // The artist comes from the local track first, then the remote one, then a fixed
                // label when neither has it.
                Text(
                    local?.artist ?: remote?.artist ?: "未知艺术家",
                    color = secondary,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
        Box {
            // A tap opens the dropdown through the caller's shared flag, while a drag on the same
            // button reorders the song instead.
            IconButton(
                onClick = { actionsOpen.value = true },
                modifier = Modifier.pointerInput(song.id) {
                    // Dragging the handle upward moves the song to the front of the queue.
                    var dragged = 0f
                    detectDragGestures(onDragStart = { dragged = 0f }) { change, drag ->
                        change.consume()
                        // drag is the pixel change since the previous pointer event, so the
                        // gesture's total is summed; the song moves once, when it passes 42 px up.
                        if (dragged >= -42f && dragged + drag.y < -42f) {
                            moveQueueSong(song.id, 0)
                        }
                        dragged += drag.y
                    }
                }
            ) {
                Icon(Icons.Default.MoreVert, contentDescription = "更多操作", tint = secondary)
            }
            DropdownMenu(
                expanded = actionsOpen.value,
                onDismissRequest = { actionsOpen.value = false }
            ) {
                // The header's click handler is empty, so tapping it does nothing and leaves the
                // menu open.
                ListItem(
                    song.title,
                    "长按拖动手柄可调整顺序",
                    accent
                ) { }
                // A 1 dp line in the border colour, padded 4 dp above and below, separates the
                // menu's groups.
                Spacer(
                    Modifier.padding(vertical = 4.dp)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(border)
                )
                // Both move items close the menu before calling the move callback.
                DropdownMenuItem(
                    text = { Text("置顶", color = primary) },
                    onClick = {
                        actionsOpen.value = false
                        moveQueueSong(song.id, 0)
                    }
                )
                // The target index passed is the count of upcoming songs, for example 5 when
                // upcoming holds five entries.
                DropdownMenuItem(
                    text = { Text("移到末尾", color = primary) },
                    onClick = {
                        actionsOpen.value = false
                        moveQueueSong(song.id, upcoming.size)
                    }
                )
                Spacer(
                    Modifier.padding(vertical = 4.dp)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(border)
                )
                DropdownMenuItem(
                    text = { Text("从队列移除", color = Color(0xFFFCA5A5)) },
                    onClick = {
                        removeQueueSong(song.id)
                    }
                )
            }
        }
    }
}

// A queue row's cover, or a music note on the placeholder colour.
@Composable
internal fun QueueArtwork(artwork: Bitmap?, placeholder: Color, tint: Color) {
    Box(Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(placeholder), contentAlignment = Alignment.Center) {
        // Crop scales the bitmap to cover the whole 56 dp square and cuts off the overflow, and
        // the clip rounds its corners; a null bitmap shows the 24 dp note icon instead.
        if (artwork != null) Image(artwork.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Icon(painterResource(R.drawable.bm_music), null, Modifier.size(24.dp), tint = tint)
    }
}

// A menu's header: a title with a hint under it.
@Composable
internal fun ListItem(title: String, subtitle: String, accent: Color, onClick: () -> Unit) {
    // The padding sits inside the clickable, so the whole padded area responds to taps.
    Column(Modifier.clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(title, color = accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(subtitle, color = secondary, fontSize = 12.sp)
    }
}
