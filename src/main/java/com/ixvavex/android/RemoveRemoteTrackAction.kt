/*
 * Function value that forwards a remote track to the activity's removeRemoteTrack.
 */
package com.ixvavex.android

class RemoveRemoteTrackAction(
    private val activity: MainActivity,
) : (RemoteTrack) -> Unit {
    override fun invoke(track: RemoteTrack) {
        activity.removeRemoteTrack(track)
    }
}
