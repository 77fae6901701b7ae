/*
 * Draws one column of a lazy list: invoke takes the item scope and an index, picks that index's
 * chunk of track ids from items, and draws one compact row per id. Each id is looked up in both
 * the local and the remote tracks, so a row can show data from either source. Artwork, text and
 * favourite state come from the constructor's lists and maps. Taps go to the passed-in callbacks
 * and the shared homeSection state.
 */
package com.ixvavex.android

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * items holds one list of ids per column, and invoke's index must be within its bounds or
 * items[index] throws.
 */
internal class MusicItemContent(
    private val items: List<List<String>>,
    private val columnWidth: Dp,
    private val compactHome: Boolean,
    private val tracks: List<LocalTrack>,
    private val remoteTracks: SnapshotStateList<RemoteTrack>,
    private val context: Context,
    private val artworkRevisions: Map<String, Int>,
    private val playPlaylist: (String, LocalPlaylist) -> Unit,
    private val homeSection: MutableIntState,
    private val recent: List<String>,
    private val favorite: (LocalTrack) -> Unit,
    private val favoriteRemote: (RemoteTrack) -> Unit,
    private val favorites: List<String>,
    private val remoteFavorites: List<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index of 2 selects the third chunk, and each id in it becomes one row, in chunk
        // order.
        val chunk = items[index]
        // Every column gets the fixed columnWidth, and the 4.dp start padding is added only when
        // compactHome is true.
        Column(Modifier.width(columnWidth).padding(start = if (compactHome) 4.dp else 0.dp)) { chunk.forEach { id ->
            val local = tracks.firstOrNull { it.id == id }; val remote = remoteTracks.firstOrNull { it.id == id }; val art = trackArtwork(context, local, remote, artworkRevisions)
            Row(
                Modifier.fillMaxWidth().height(compactMusicRowHeight)
                    .clickable(
                        onClick = remember(playPlaylist, id, homeSection, recent) {
                            HomeRecentPlaylistAction(playPlaylist, id, recent, homeSection)
                        }
                    ),
                Arrangement.Start,
                Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(compactMusicArtworkSize)
                        .clip(RoundedCornerShape(8.dp))
                        .background(surface),
                    Alignment.Center
                ) {
                    // With no bitmap, a 22.dp music icon tinted with accent fills the rounded box
                    // instead.
                    if (art != null) Image(
                        art.asImageBitmap(),
                        null,
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    ) else Icon(
                        painterResource(R.drawable.bm_music),
                        null,
                        Modifier.size(22.dp),
                        tint = accent
                    )
                }
                // weight(1f) gives the text column whatever width is left after the artwork box
                // and the favourite button.
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    // The local title wins over the remote one, and with no match in either list
                    // an empty title is shown.
                    Text(
                        local?.title ?: remote?.title ?: "",
                        color = primary,
                        fontSize = if (compactHome) 14.sp else 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                    // Blank artist strings are skipped, so a blank local artist falls through to
                    // the remote one and then to the fixed fallback label.
                    Text(
                        local?.artist?.takeIf { it.isNotBlank() }
                            ?: remote?.artist?.takeIf { it.isNotBlank() }
                            ?: "未知艺术家",
                        color = secondary,
                        fontSize = if (compactHome) 12.sp else 11.sp,
                        maxLines = 1
                    )
                }
                // The handler is keyed on both resolved tracks and both callbacks, so it follows
                // whichever track the id matched.
                ShapeButton(
                    onClick = remember(local, favorite, remote, favoriteRemote) {
                        TrackFavoriteAction(local, favorite, remote, favoriteRemote)
                    }
                ) {
                    // Gets both favourite id lists and this row's id to choose the icon.
                    FavoriteIconContent(favorites, id, remoteFavorites)
                }
            }
        } }
    }
}
