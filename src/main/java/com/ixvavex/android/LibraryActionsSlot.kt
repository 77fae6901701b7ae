package com.ixvavex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Renders caller-supplied actions for a track pair, passing dismiss through unchanged.
 */
@Composable
fun LibraryActionsSlot(
    libraryActions: @Composable ((LocalTrack?, RemoteTrack?, () -> Unit) -> Unit),
    local: LocalTrack?,
    remote: RemoteTrack?,
    dismiss: () -> Unit
) {
    libraryActions(local, remote, dismiss)
}

// What a song row offers beside play and favourite, given the row's tracks and a dismiss callback.
internal typealias LibraryTrackActions = @Composable (LocalTrack?, RemoteTrack?, () -> Unit) -> Unit

// A song row's actions, for CollectionSongRow.
internal fun songRowActions(libraryActions: LibraryTrackActions, local: LocalTrack?, remote: RemoteTrack?): @Composable () -> Unit =
    { LibraryActionsSlot(libraryActions, local, remote) {} }

// The overflow button's icon of a compact song row.
@Composable
internal fun iconButtonContent(local: LocalTrack?, remote: RemoteTrack?) = MoreMenuIcon(secondary)()

// A compact song row's menu: the favourite mark, then the caller's actions, each closing it.
@Composable
internal fun ColumnScope.menuItems(
    expanded: MutableState<Boolean>, local: LocalTrack?, favorite: (LocalTrack) -> Unit, remote: RemoteTrack?,
    favoriteRemote: (RemoteTrack) -> Unit, libraryActions: LibraryTrackActions, favorites: List<String>, id: String,
    remoteFavorites: List<String>,
) {
    DropdownMenuItem(text = { Text(if (id in favorites || id in remoteFavorites) "取消收藏" else "收藏") }, onClick = {
        expanded.value = false
        FavoriteTrackAction(local, favorite, remote, favoriteRemote)()
    })
    TrackActionsContent(libraryActions, local, remote)(CloseRowMenuAction(expanded))
}
