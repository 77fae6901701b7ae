package com.ixvavex.android

/**
 * Favorites whichever track is set, through the callback that matches its type.
 */
private class FavoriteTrackAction(
    private val local: LocalTrack?,
    private val favorite: (LocalTrack) -> Unit,
    private val remote: RemoteTrack?,
    private val favoriteRemote: (RemoteTrack) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The local track wins; nothing happens when neither track is set.
        val localTrack = local
        if (localTrack != null) {
            favorite(localTrack)
        } else {
            (remote ?: return).also { favoriteRemote(it) }
        }
    }
}
