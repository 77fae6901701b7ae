/*
 * Favourites a track through the callback matching its kind, as a no-argument callback.
 */
package com.ixvavex.android

class TrackFavoriteAction(
    private val local: LocalTrack?,
    private val favorite: (LocalTrack) -> Unit,
    private val remote: RemoteTrack?,
    private val favoriteRemote: (RemoteTrack) -> Unit
) : (() -> Unit) {
    override fun invoke() {
        // A local track wins when both exist. With neither, nothing happens.
        if (local != null) {
            favorite(local)
        } else if (remote != null) {
            favoriteRemote(remote)
        }
    }
}
