package com.ixvavex.android

/**
 * Argument order matters: the playlist's id comes first, then the new name.
 */
class RenamePlaylistAction(
    private val activity: MainActivity,
) : (String, String) -> Unit {
    override fun invoke(id: String, newName: String) {
        activity.renamePlaylist(id, newName)
    }
}
