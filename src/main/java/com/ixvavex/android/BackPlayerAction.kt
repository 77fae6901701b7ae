/*
 * Wraps the four page flags in a no-argument function object, so invoking it passes them to
 * backPlayer unchanged.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

internal class BackPlayerAction(
    private val showQueuePage: MutableState<Boolean>,
    private val showDetailsPage: MutableState<Boolean>,
    private val showLyricsPage: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = backPlayer(showQueuePage, showDetailsPage, showLyricsPage, showPlayer)
}
