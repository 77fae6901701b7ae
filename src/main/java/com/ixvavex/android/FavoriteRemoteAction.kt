/*
 * Function value that forwards a remote track unchanged to the activity's favoriteRemote.
 */
package com.ixvavex.android

class FavoriteRemoteAction(
    private val activity: MainActivity,
) : (RemoteTrack) -> Unit {
    override fun invoke(track: RemoteTrack) {
        activity.favoriteRemote(track)
    }
}
