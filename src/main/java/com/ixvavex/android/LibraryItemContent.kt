/*
 * Draws one 110dp-wide tile of a lazy list for the group key at index i, showing either cropped
 * artwork or a placeholder icon above a one-line title. The artwork loads in a coroutine: a
 * remembered suspend producer runs inside produceState, which starts at null and restarts when k
 * or the producer changes. A tap records a snapshot of the shared navigation state in pageHistory,
 * then rewrites those same holders to open group k. The caller owns every state holder, and the
 * class only reads and writes the instances it is given.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements the composable lazy-item function type, so one instance can be passed where an item
 * lambda is expected. libraryGroups must hold a Map at index 1, or the cast below throws.
 */
private class LibraryItemContent(
    private val items: List<String>, private val libraryGroups: List<Any>, private val context: Context,
    private val libraryCategory: MutableIntState, private val pageHistory: MutableState<List<PageState>>, private val selected: MutableIntState, private val selectedGroup: MutableState<String?>,
    private val homeFilter: MutableIntState, private val folderReturnHome: MutableState<Int?>, private val searchOpen: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>, private val selectedPlaylist: MutableState<PlaylistInfo?>, private val playlistOpen: MutableState<Boolean>,
    private val deviceDetail: MutableState<DeviceInfo?>, private val libraryListState: LazyListState,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * i must be a valid index into items, or the lookup throws before anything is drawn.
     */
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        // k serves as the summary lookup key, the produceState key, the title source and the value
        // written to selectedGroup on tap.
        val k = items[i]
        // The second entry of libraryGroups maps each group key to its summary
        val s = (libraryGroups[1] as Map<*, *>)[k] as GroupSummary?
        val art = remember<suspend ProduceStateScope<Bitmap?>.() -> Unit>(context, s) { { value = s?.let { context.artLoader(it)() } } }
        // The load coroutine is relaunched only when k or art changes, so recomposition alone does
        // not reload the bitmap.
        val bmp by produceState<Bitmap?>(null, k, art)
        // Order matters: a history entry of the page as it stands is appended, then the player is
        // hidden, selection reset to index 0 and group k, homeFilter becomes 5 and search closes.
        // PageState receives the state holders' values, not lambdas that would read them later.
        Column(Modifier.width(110.dp).clickable(onClick = remember(libraryCategory, pageHistory, selected, selectedGroup, homeFilter, folderReturnHome, searchOpen, showPlayer, selectedPlaylist, playlistOpen, deviceDetail, libraryListState, k) { { pageHistory.value = pageHistory.value + PageState(homeFilter.intValue, libraryCategory.intValue, selectedGroup.value, selected.intValue, libraryListState.firstVisibleItemIndex, selectedPlaylist.value, playlistOpen.value, deviceDetail.value, folderReturnHome.value); folderReturnHome.value = null; showPlayer.value = false; selected.intValue = 0; selectedGroup.value = k; homeFilter.intValue = 5; searchOpen.value = false } }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The 110dp square with 12dp clipped corners matches the column width, so the cropped
            // artwork fills the tile exactly.
            Box(Modifier.size(110.dp).clip(RoundedCornerShape(12.dp)).background(Surface), contentAlignment = Alignment.Center) {
                // The !! is needed because a delegated property cannot be smart-cast, and the null
                // check just before it makes the assertion hold.
                if (bmp != null) Image(bmp!!.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Icon(painterResource(R.drawable.bm_music), null, Modifier.size(36.dp), tint = Accent)
            }
            // The title is k passed through albumTitle, cut to a single line so that every tile
            // keeps the same height.
            Text(text = k.albumTitle(), color = Primary, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
