/*
 * Switches following off when a lyric drag is reported on the active page, and this function never
 * switches it back on.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun syncFollowLyrics(
    activePage: Boolean,
    draggingLyrics: State<Boolean>,
    followLyrics: MutableState<Boolean>
) {
    if (activePage && isDraggingLyrics(draggingLyrics)) {
        setFollowLyrics(followLyrics, false)
    }
}
