/*
 * Renders one column, picked by index from a list of candidate columns, as fixed-height rows of
 * artwork, title, subtitle and a favorite button. Each candidate's id is looked up in the local
 * and remote track maps. Local data takes precedence over remote data for the title, the artist
 * and the favorite action. A candidate found in neither map is still drawn but disabled. Tapping a
 * playable row calls playPlaylist with the shared playable list and that row's id, then sets
 * showPlayer to true.
 */
package com.ixvavex.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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

// One column of home candidates inside the horizontally scrolling home list.
@Composable
internal fun LazyItemScope.IxvaVexHomeItem(
    index: Int,
    items: List<List<HomeCandidate>>,
    columnWidth: Dp,
    compactHome: Boolean,
    localById: Map<String, LocalTrack>,
    remoteById: Map<String, RemoteTrack>,
    context: Context,
    artworkRevisions: Map<String, Int>,
    playPlaylist: (List<HomeCandidate>, String) -> Unit,
    showPlayer: MutableState<Boolean>,
    playableHomeCandidates: List<HomeCandidate>,
    favorite: (LocalTrack?) -> Unit,
    favoriteRemote: (RemoteTrack?) -> Unit,
    favorites: List<String>,
    remoteFavorites: List<String>,
) {
    // The width comes from the caller, and compact mode adds only a 4dp start inset, so every
    // column in the list lines up at the same width.
    Column(
        modifier = Modifier
            .width(columnWidth)
            .padding(start = if (compactHome) 4.dp else 0.dp),
    ) {
        // index must lie within items, or the lookup throws. Each candidate in the chosen column
        // becomes one row, in list order.
        items[index].forEach { candidate ->
            val id = candidate.id
            val local = localById[id]
            val remote = remoteById[id]
            // A row is playable when its id is found in either map. For example, an id present
            // only in remoteById is playable and takes its data from the remote track.
            val playable = local != null || remote != null
            // Both tracks may be null here. A null result falls back to the music icon below.
            val artwork = trackArtwork(context, local, remote, artworkRevisions)
            // The click lambda is cached and rebuilt only when one of these four keys changes.
            val play = remember(
                playPlaylist,
                showPlayer,
                playableHomeCandidates,
                id,
            ) {
                {
                    // The whole playableHomeCandidates list is passed, not just this column's
                    // candidates, together with this row's id.
                    playPlaylist(playableHomeCandidates, id)
                    showPlayer.value = true
                }
            }

            // clickable is disabled for unplayable rows, so tapping an unresolved candidate does
            // nothing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(compactMusicRowHeight)
                    .clickable(onClick = play, enabled = playable),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(compactMusicArtworkSize)
                        .clip(RoundedCornerShape(8.dp))
                        .background(surface),
                    contentAlignment = Alignment.Center,
                ) {
                    // Crop scaling fills the rounded 8dp box whatever the bitmap's aspect ratio.
                    if (artwork != null) {
                        Image(
                            bitmap = artwork.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Icon(
                            painter = painterResource(R.drawable.bm_music),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = accent,
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                ) {
                    // The title falls back from local to remote to the candidate's own title, so
                    // an unresolved candidate still shows a name.
                    Text(
                        text = local?.title ?: remote?.title ?: candidate.title,
                        maxLines = 1,
                        color = primary,
                        fontSize = (if (compactHome) 14 else 13).sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // An unplayable row shows a fixed unavailable label instead of an artist.
                    // Otherwise the first non-blank artist is used: a local artist "" with a
                    // remote artist "X" shows "X", and if both are blank a fixed unknown-artist
                    // label is shown.
                    Text(
                        text = when {
                            !playable -> "暂不可播放"
                            else -> local?.artist?.takeIf { it.isNotBlank() }
                                ?: remote?.artist?.takeIf { it.isNotBlank() }
                                ?: "未知艺术家"
                        },
                        maxLines = 1,
                        color = secondary,
                        fontSize = (if (compactHome) 12 else 11).sp,
                    )
                }
                // The local track is favorited when present, otherwise the remote one. With
                // neither present the action does nothing, and the button is disabled anyway.
                val favoriteAction = remember(
                    local,
                    favorite,
                    remote,
                    favoriteRemote,
                ) {
                    {
                        if (local != null) {
                            favorite(local)
                        } else if (remote != null) {
                            favoriteRemote(remote)
                        }
                    }
                }
                ShapeButton(
                    onClick = favoriteAction,
                    enabled = playable,
                ) {
                    // The icon receives both favorite id lists and this row's id.
                    FavoriteIconContent(favorites, id, remoteFavorites)
                }
            }
        }
    }
}
