package com.ixvavex.android

/**
 * Argument order matters: the old name comes first, then the new name.
 */
class RenamePlaylistAction(
    private val activity: MainActivity,
) : (String, String) -> Unit {
    override fun invoke(oldName: String, newName: String) {
        activity.renamePlaylist(oldName, newName)
    }
}
