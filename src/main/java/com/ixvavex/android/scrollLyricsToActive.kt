/*
 * Scrolls the lyric list to the active line only when the page is active and the follow, search,
 * index and viewport checks all pass.
 */
package com.ixvavex.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun scrollLyricsToActive(
    activePage: Boolean,
    active: Int,
    lyricListState: LazyListState,
    followLyrics: MutableState<Boolean>,
    lyricSearch: MutableState<String>,
    lyricViewportHeight: MutableIntState,
    reduceMotion: MutableState<Boolean>
) {
    // A negative index such as -1 fails this check, so it never reaches the scroll calls.
    if (
        activePage &&
        isFollowLyrics(followLyrics) &&
        lyricSearchText(lyricSearch).isBlank() &&
        active >= 0 &&
        lyricViewportHeightValue(lyricViewportHeight) > 0
    ) {
        // Reduce motion picks an instant jump over an animated scroll, and both suspend the
        // caller.
        if (isReduceMotion(reduceMotion)) {
            lyricListState.scrollToItem(active)
        } else {
            lyricListState.animateScrollToItem(active)
        }
    }
}
