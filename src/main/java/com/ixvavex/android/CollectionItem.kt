/*
 * Renders the collection row at a given index. It resolves that index's id to a local and a remote
 * track, and it checks both favorites lists. It then builds remembered play, favorite and remove
 * actions from the constructor callbacks and hands everything to CollectionSongRow.
 */
package com.ixvavex.android

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CollectionItem(
    private val items: List<String>,
    private val tracks: List<LocalTrack>,
    private val remoteTracks: SnapshotStateList<RemoteTrack>,
    private val favorites: List<String>,
    private val remoteFavorites: List<String>,
    private val context: Context,
    private val playPlaylist: (String, LocalPlaylist) -> Unit,
    private val detailIds: List<String>,
    private val favorite: (LocalTrack) -> Unit,
    private val favoriteRemote: (RemoteTrack) -> Unit,
    private val active: LocalPlaylist?,
    private val setPlaylistTrack: (String, String, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items' bounds, or this lookup throws.
        val id = items[index]
        // Only the first match is used, and both lookups may miss, leaving local and remote null.
        val local = tracks.firstOrNull { it.id == id }
        val remote = remoteTracks.firstOrNull { it.id == id }
        // An id found in either list counts as a favorite; one present only in remoteFavorites
        // still yields true.
        val fav = favorites.contains(id) || remoteFavorites.contains(id)
        // The action is rebuilt only when one of these keys changes, so recompositions otherwise
        // reuse the same instance.
        val onPlay = remember(context, playPlaylist, id, detailIds) { PlayLibraryRowAction(id, detailIds, context, playPlaylist) }
        val onFav = remember(local, favorite, remote, favoriteRemote) { FavoriteTrackAction(local, favorite, remote, favoriteRemote) }
        // Lists every argument given to RemoveFromCollectionAction; leaving one out would keep a
        // stale callback.
        val onRemove = remember(active, local, favorite, remote, favoriteRemote, setPlaylistTrack, id) {
            RemoveFromCollectionAction(active, local, favorite, remote, favoriteRemote, setPlaylistTrack, id)
        }
        CollectionSongRow(local, remote, fav, onPlay, onFav, onRemove)
    }
}
