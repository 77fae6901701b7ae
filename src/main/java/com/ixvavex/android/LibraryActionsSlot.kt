package com.ixvavex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu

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

// A song row's actions, for CollectionSongRow: behind its ⋮, as a compact row's are, so that the
// row keeps room for its title.
internal fun songRowActions(libraryActions: LibraryTrackActions, local: LocalTrack?, remote: RemoteTrack?): @Composable () -> Unit = {
    val expanded = remember { mutableStateOf(false) }
    Box {
        ShapeButton(onClick = OpenRowMenuAction(expanded)) { iconButtonContent(local, remote) }
        DropdownMenu(expanded.value, CloseRowMenuAction(expanded)) { LibraryActionsSlot(libraryActions, local, remote, CloseRowMenuAction(expanded)) }
    }
}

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
