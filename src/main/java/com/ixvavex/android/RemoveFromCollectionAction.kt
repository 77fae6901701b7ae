/*
 * With an active playlist, sets the playlist-track flag to false for id; without one, passes the
 * track to its matching favorite callback.
 */
package com.ixvavex.android

internal class RemoveFromCollectionAction(
    private val active: LocalPlaylist?,
    private val local: LocalTrack?,
    private val favorite: (LocalTrack) -> Unit,
    private val remote: RemoteTrack?,
    private val favoriteRemote: (RemoteTrack) -> Unit,
    private val setPlaylistTrack: (String, String, Boolean) -> Unit,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        if (active == null) {
            // The local track takes precedence, and the remote one is used only when local is
            // null.
            local?.let(favorite)
                ?: remote?.let(favoriteRemote)
        } else {
            setPlaylistTrack(active.id, id, false)
        }
    }
}
