/*
 * A no-argument action that plays a track id with the queue libraryClickQueue builds from the
 * playback ids.
 */
package com.ixvavex.android

import android.content.Context

internal class PlayQueueAction(
    private val onPlayQueue: (List<String>, String) -> Unit,
    private val context: Context,
    private val playbackIds: List<String>,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        onPlayQueue(libraryClickQueue(context, playbackIds, id), id)
    }
}
