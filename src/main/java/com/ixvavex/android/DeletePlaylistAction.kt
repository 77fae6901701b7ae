package com.ixvavex.android

/**
 * Passes the playlist name unchanged to deletePlaylist on the held activity.
 */
class DeletePlaylistAction(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(name: String) {
        activity.deletePlaylist(name)
    }
}
