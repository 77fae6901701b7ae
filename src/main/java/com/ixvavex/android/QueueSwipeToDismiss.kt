/*
 * Removes a queue song when it is swiped end to start; returning false keeps the dismiss box from
 * settling in a dismissed state.
 */
package com.ixvavex.android

import androidx.compose.material3.SwipeToDismissBoxValue

internal class QueueSwipeToDismiss(
    private val removeQueueSong: (String) -> Unit,
    private val song: QueueSong
) : Function1<SwipeToDismissBoxValue, Boolean> {
    override operator fun invoke(value: SwipeToDismissBoxValue): Boolean {
        if (value == SwipeToDismissBoxValue.EndToStart) removeQueueSong(song.id)
        return false
    }
}
