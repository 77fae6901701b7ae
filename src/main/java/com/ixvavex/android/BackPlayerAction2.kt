/*
 * This is the same function object as BackPlayerAction, but it is private, so only code in this
 * file can create it.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

private class BackPlayerAction2(
    private val showQueuePage: MutableState<Boolean>,
    private val showDetailsPage: MutableState<Boolean>,
    private val showLyricsPage: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = backPlayer(showQueuePage, showDetailsPage, showLyricsPage, showPlayer)
}
