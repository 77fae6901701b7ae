/*
 * Binds a composable actions lambda to a fixed local and remote track, either of which may be
 * null, so callers pass only dismiss.
 */
package com.ixvavex.android

import androidx.compose.runtime.Composable

internal class TrackActionsContent(
    private val actions: @Composable (LocalTrack?, RemoteTrack?, () -> Unit) -> Unit,
    private val song: LocalTrack?,
    private val remoteSong: RemoteTrack?,
) : @Composable (() -> Unit) -> Unit {
    @Composable
    override fun invoke(dismiss: () -> Unit) {
        actions(song, remoteSong, dismiss)
    }
}
