package com.ixvavex.android

import androidx.compose.runtime.MutableState

private class BackPlayerAction(
    private val showQueuePage: MutableState<Boolean>,
    private val showDetailsPage: MutableState<Boolean>,
    private val showLyricsPage: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Passes all four page flags to backPlayer on every invocation.
     */
    override operator fun invoke() {
        backPlayer(showQueuePage, showDetailsPage, showLyricsPage, showPlayer)
    }
}
