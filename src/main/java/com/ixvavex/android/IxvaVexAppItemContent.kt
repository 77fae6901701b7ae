/*
 * Renders one row of a lazy music list in one of two layouts. When a group detail is open and the
 * library category is 1 or 2, it hands off to CollectionSongRow, with play, favorite and action
 * callbacks built by helper functions, and returns. Otherwise it draws a compact row with artwork,
 * title, artist and source label, a tappable area that starts playback, and an overflow button
 * that opens a dropdown menu. Each id is looked up in both the local and the remote map, so either
 * track may be null, and each field prefers the local value.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.heightIn
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Display a single item from a list
@Composable
internal fun LazyItemScope.IxvaVexAppItemContent(
    index: Int,
    items: List<String>,
    localById: Map<String, LocalTrack>,
    remoteById: Map<String, RemoteTrack>,
    groupDetailOpen: Boolean,
    favorites: List<String>,
    remoteFavorites: List<String>,
    context: Context,
    playPlaylist: (String, LocalPlaylist) -> Unit,
    compactAlbum: Boolean,
    rowIDs: List<String>,
    groupIds: List<String>,
    favorite: (LocalTrack) -> Unit,
    favoriteRemote: (RemoteTrack) -> Unit,
    artworkRevisions: Map<String, Int>,
    libraryCategory: MutableIntState,
    albumTracksAscending: MutableState<Boolean>,
    libraryActions: LibraryTrackActions,
    displayedIds: List<String>
) {
    // The index must be within items or this lookup throws; the id is then used as the key into
    // both track maps.
    val id = items[index]
    val localTrack = localById[id]
    val remoteTrack = remoteById[id]
    if (groupDetailOpen && libraryCategory.intValue in 1..2) {
        // A track counts as favorited if its id appears in either the local or the remote
        // favorites list.
        val favorited = id in favorites || id in remoteFavorites
        CollectionSongRow(
            track = localTrack,
            remoteTrack = remoteTrack,
            favorite = favorited,
            onPlay = remember(context, playPlaylist, id, compactAlbum, rowIDs, groupIds) {
                // The callback is remembered on everything it captures, so the row keeps the same
                // lambda until one of those inputs changes.
                LibraryRowPlayAction(id, compactAlbum, rowIDs, groupIds, context, playPlaylist)
            },
            onFavorite = remember(localTrack, favorite, remoteTrack, favoriteRemote) {
                FavoriteTrackAction(
                    localTrack,
                    favorite,
                    remoteTrack,
                    favoriteRemote
                )
            },
            modifier = Modifier.padding(horizontal = if (compactAlbum) 20.dp else 0.dp),
            number = if (compactAlbum) {
                // The number counts from the top or from the bottom of rowIDs depending on sort
                // direction: with 10 rows, index 0 shows 1 when ascending and 10 when descending.
                if (albumTracksAscending.value) {
                    index + 1
                } else {
                    rowIDs.size - index
                }
            } else {
                // Rows outside the compact album view show no track number.
                null
            },
            actions = songRowActions(libraryActions, localTrack, remoteTrack)
        )
        // Returning here keeps the compact layout below from also being emitted for this item.
        return
    }
    // The menu's open state is keyed by id, so an item slot that now holds a different id starts
    // with its menu closed.
    val menuExpanded = remember(id) { mutableStateOf(false) }
    // A null result falls through to the placeholder icon drawn below.
    val artwork = trackArtwork(context, localTrack, remoteTrack, artworkRevisions)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(compactMusicRowHeight),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only this weighted inner row handles taps, so pressing the menu button on the right
        // never starts playback.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable(
                    onClick = remember(context, playPlaylist, id, displayedIds) {
                        // Playback here is built from displayedIds, not from rowIDs or groupIds as
                        // in the collection layout.
                        DisplayedRowPlayAction(id, displayedIds, context, playPlaylist)
                    }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(compactMusicArtworkSize)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Surface),
                contentAlignment = Alignment.Center
            ) {
                if (artwork != null) {
                    Image(
                        bitmap = artwork.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        painter = painterResource(R.drawable.bm_music),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Accent
                    )
                }
            }
            // The weight gives the text column whatever width the artwork and the menu button
            // leave free.
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    text = localTrack?.title ?: remoteTrack?.title.orEmpty(),
                    color = Primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // The artist falls back from local to remote to a fixed literal. The source label
                // depends only on whether localTrack is null, so a track found in both maps is
                // labelled as local.
                Text(
                    text = "${localTrack?.artist ?: remoteTrack?.artist ?: "未知艺术家"} · ${if (localTrack == null) "NAS 来源" else "本地来源"}",
                    color = Secondary,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
        // The Box gives the DropdownMenu the button as its anchor.
        Box {
            ShapeButton(
                onClick = { menuExpanded.value = true },
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                iconButtonContent(localTrack, remoteTrack)
            }
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false }
            ) {
                // menuItems gets the expanded state together with both favorite lists and both
                // favorite callbacks, so it can work with whichever track is present.
                menuItems(
                    menuExpanded,
                    localTrack,
                    favorite,
                    remoteTrack,
                    favoriteRemote,
                    libraryActions,
                    favorites,
                    id,
                    remoteFavorites
                )
            }
        }
    }
}
