/*
 * Binds one track to a delete callback as a no-argument action.
 */
package com.ixvavex.android

internal class DeleteTrackAction(
    private val delete: (LocalTrack) -> Unit,
    private val track: LocalTrack,
) : () -> Unit {
    override fun invoke() = delete(track)
}
