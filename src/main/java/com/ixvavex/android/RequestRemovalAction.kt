package com.ixvavex.android

import androidx.compose.runtime.MutableState

// Stores the track's title and its delete action as the pending removal.
private class RequestRemovalAction(
    private val track: LocalTrack,
    private val delete: (LocalTrack) -> Unit,
    private val removalState: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        // Deletion is deferred: the wrapped action is stored here and nothing is deleted until
        // something invokes it.
        removalState.value = track.title to DeleteTrackAction(delete, track)
    }
}
