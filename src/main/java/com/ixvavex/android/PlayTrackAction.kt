/*
 * Binds one track to a play callback as a no-argument action.
 */
package com.ixvavex.android

private class PlayTrackAction(
    private val play: (LocalTrack) -> Unit,
    private val track: LocalTrack,
) : () -> Unit {
    override fun invoke() = play(track)
}
