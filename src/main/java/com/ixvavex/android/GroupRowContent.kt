/*
 * Renders one group row in the library lazy list, invoked once per item index. The instance holds
 * the group names, their summaries, the artwork revision map and the shared navigation state
 * holders. Each call looks up the group's summary, resolves artwork through trackArtwork, and lays
 * out a circular thumbnail beside a single-line name. Tapping the row runs the handler returned by
 * appGroupClick, which receives the same state holders the constructor took, so the row keeps no
 * state of its own.
 */
package com.ixvavex.android

import android.content.Context

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lazy list row for one library group: round artwork (or the group's initial) followed by its name.
internal class GroupRowContent(
    private val items: List<String>,
    private val groupSummaries: Map<String, GroupSummary>,
    private val context: Context,
    private val artworkRevisions: Map<String, Int>,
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
    private val libraryListState: LazyListState
) {
    /**
     * Called for each lazy list item; every value comes from constructor fields and is read again
     * on each recomposition.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException when index is outside items, so the list's item count
        // must match items.size.
        val group = items[index]
        // A group missing from groupSummaries yields null here, and both artwork sources below are
        // then passed as null.
        val summary = groupSummaries[group]
        // A null result selects the initial-letter fallback inside the thumbnail instead of an
        // image.
        val artwork = trackArtwork(
            context,
            summary?.local,
            summary?.remote,
            artworkRevisions
        )
        // The whole row is the tap target; its handler is built by appGroupClick from this group
        // and all the shared state holders.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(compactMusicRowHeight)
                .clickable(
                    onClick = appGroupClick(
                        group,
                        libraryCategory,
                        searchOpen,
                        showPlayer,
                        selected,
                        selectedGroup,
                        homeFilter,
                        folderReturnHome,
                        pageHistory,
                        libraryListState,
                        selectedPlaylist,
                        playlistOpen,
                        deviceDetail
                    )
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // size sets equal width and height, so the 50 percent corner radius makes a circle;
            // the gradient fills it behind the initial or any transparent artwork pixels.
            val thumbNail = Modifier
                .size(compactMusicArtworkSize)
                .clip(RoundedCornerShape(50))
                .background(
                    Brush.linearGradient(
                        artworkTones(0xFF382844, 0xFF243252)
                    )
                )
            Box(
                thumbNail,
                contentAlignment = Alignment.Center
            ) {
                if (artwork != null) {
                    Image(
                        bitmap = artwork.asImageBitmap(),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // take(1) shows only the first character; an empty group name leaves just the
                    // gradient visible.
                    Text(
                        group.take(1),
                        color = primary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // maxLines = 1 keeps a long name from wrapping and growing past the fixed row height.
            Text(
                group,
                Modifier.padding(start = 12.dp),
                color = primary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}
