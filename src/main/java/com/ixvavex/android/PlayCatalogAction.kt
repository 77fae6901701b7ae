/*
 * Function value that starts catalog playback of a remote track through the activity.
 */
package com.ixvavex.android

class PlayCatalogAction(
    private val activity: MainActivity,
) : (RemoteTrack) -> Unit {
    override fun invoke(track: RemoteTrack) {
        activity.playCatalog(track)
    }
}
