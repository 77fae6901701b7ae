package com.ixvavex.android

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Row content for one id in items, looked up in both tracks and remoteTracks.
 */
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
        val th = items[index]
        // Only the first match is used, and both lookups may miss, leaving lt and rt null.
        val lt = tracks.firstOrNull { it.id == th }
        val rt = remoteTracks.firstOrNull { it.id == th }
        // An id counts as favorite if either list holds it.
        val fav = favorites.contains(th) || remoteFavorites.contains(th)
        val onPlay = remember(context, playPlaylist, th, detailIds) { PlayLibraryRowAction(th, detailIds, context, playPlaylist) }
        val onFav = remember(lt, favorite, rt, favoriteRemote) { FavoriteTrackAction(lt, favorite, rt, favoriteRemote) }
        // Lists every argument given to TrackAddAction; leaving one out would keep a stale
        // callback.
        val onRemove = remember(active, lt, favorite, rt, favoriteRemote, setPlaylistTrack, th) {
            TrackAddAction(active, lt, favorite, rt, favoriteRemote, setPlaylistTrack, th)
        }
        CollectionSongRow(lt, rt, fav, onPlay, onFav, onRemove)
    }
}
