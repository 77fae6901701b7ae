/*
 * Function value that passes a name and a local playlist to the activity's playPlaylist.
 */
package com.ixvavex.android

class PlayPlaylistAction(
    private val activity: MainActivity,
) : (String, LocalPlaylist) -> Unit {
    override fun invoke(name: String, playlist: LocalPlaylist) {
        activity.playPlaylist(name, playlist)
    }
}
