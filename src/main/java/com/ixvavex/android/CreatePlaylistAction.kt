/*
 * Adapts the activity's createPlaylist into a function value that takes the new playlist's name.
 */
package com.ixvavex.android

class CreatePlaylistAction(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(name: String) {
        activity.createPlaylist(name)
    }
}
