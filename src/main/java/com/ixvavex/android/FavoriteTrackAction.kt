package com.ixvavex.android

/**
 * Favorites the local track when there is one, otherwise the remote track.
 */
internal class FavoriteTrackAction(
    private val local: LocalTrack?,
    private val favorite: (LocalTrack) -> Unit,
    private val remote: RemoteTrack?,
    private val favoriteRemote: (RemoteTrack) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The local track wins; nothing happens when neither track is set.
        if (local != null) {
            favorite(local)
        } else if (remote != null) {
            favoriteRemote(remote)
        }
    }
}
