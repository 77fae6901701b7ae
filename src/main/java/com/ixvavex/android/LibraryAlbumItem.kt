/*
 * Draws one album row of a lazy list: a rounded cover or a placeholder icon, then the album title
 * and the artist, and on tap opens that album in the library. Each instance holds the list of
 * group keys, their summaries and the shared navigation state holders, and invoke renders the
 * entry at the given index. The cover loads through produceState and reloads when the key, the
 * summary or the cover revision changes.
 */
package com.ixvavex.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * items holds group keys in list order and groupSummaries looks up each key's summary, which may
 * be missing; the many state holders are not read for drawing but handed on to commitLibraryRoute
 * when the row is tapped.
 */
class LibraryAlbumItem(
    private val items: List<String>,
    private val groupSummaries: Map<String, GroupSummary>,
    private val context: Context,
    private val libraryCategory: MutableIntState,
    private val pageHistory: MutableState<List<String>>,
    private val selected: MutableIntState,
    private val selectedGroup: MutableState<String?>,
    private val homeFilter: MutableIntState,
    private val folderReturnHome: MutableState<Boolean>,
    private val searchOpen: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>,
    private val selectedPlaylist: MutableState<String?>,
    private val playlistOpen: MutableState<Boolean>,
    private val deviceDetail: MutableState<Boolean>,
    private val libraryListState: LazyListState,
    private val libraryCoverRevision: State<Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws if index is outside the list, so the caller must keep index below
        // items.size.
        val key = items[index]
        // summary is null when the key has no entry; loadAlbumArt still receives it, and the
        // artist line then falls back to the placeholder text.
        val summary = groupSummaries[key]
        // Reading the revision during composition ties this row to it, so bumping
        // libraryCoverRevision restarts the load below even when key and summary are unchanged.
        val coverRevision = libraryCoverRevision.value
        // produceState starts at null, so the icon shows until loadAlbumArt sets a value; when any
        // of the three keys changes the running load is cancelled and a new one starts, while the
        // previous bitmap stays shown until the new value arrives.
        val cover by
                androidx.compose.runtime.produceState<android.graphics.Bitmap?>(
                        initialValue = null,
                        key1 = key,
                        key2 = summary,
                        key3 = coverRevision,
                        producer = { value = loadAlbumArt(context, summary) },
                )
        // On click commitLibraryRoute records the page left, with its category and group; then the
        // category is set to albums and the album selected; keep this order.
        Row(
                modifier =
                        Modifier.fillMaxWidth()
                                .height(88.dp)
                                .clickable(
                                        onClick = {
                                            commitLibraryRoute(
                                                searchOpen,
                                                showPlayer,
                                                pageHistory,
                                                libraryCategory,
                                                selected,
                                                selectedGroup,
                                                homeFilter,
                                                folderReturnHome,
                                                libraryListState,
                                                selectedPlaylist,
                                                playlistOpen,
                                                deviceDetail,
                                            )
                                            libraryCategory.intValue = LibraryCategoryAlbums
                                            selectedGroup.value = key
                                        },
                                )
                                .semantics {
                                    // Accessibility services announce the row by the same title
                                    // that the first text line shows.
                                    contentDescription = albumTitle(key)
                                },
                verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cover
            Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(surface),
                    contentAlignment = Alignment.Center,
            ) {
                // A null bitmap, whether still loading or not found, falls through to the music
                // icon tinted with the accent colour; Crop fills the 64dp square, and the clip
                // above rounds its corners.
                cover?.let { b ->
                    Image(
                        b.asImageBitmap(),
                        null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } ?: Icon(
                        painter = painterResource(R.drawable.bm_music),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = accent,
                )
            }
            // Both lines are capped at one line each so the text stays inside the fixed 88dp row
            // height.
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(
                        text = albumTitle(key),
                        color = primary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                )
                // The artist comes from the summary's album; a missing summary, album or artist
                // shows the fixed placeholder string instead.
                Text(
                        text = summary?.album?.artist ?: "未知歌手",
                        color = secondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                )
            }
        }
    }
}
