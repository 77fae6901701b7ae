/*
 * Renders the dropdown entries for one playlist row: rename, move up, move down and delete
 * playlist. Each click handler is a remembered action object built from the rowMenu state plus the
 * callback or states it needs. It is rebuilt only when its remember keys change. Rename and delete
 * also receive the name, dialog and delete-target states that they work with. The two move entries
 * are enabled or disabled from the playlist's position in the list.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PlaylistMenuButton(
    rowMenu: MutableState<Boolean>,
    playlist: LocalPlaylist,
    playlists: List<LocalPlaylist>,
    movePlaylist: (String, Int) -> Unit,
    playlistName: MutableState<String>,
    playlistDialog: MutableState<String?>,
    playlistDeleteTarget: MutableState<String>,
) {
    val rename = remember(rowMenu, playlist) {
        EditPlaylistAction(playlist, rowMenu, playlistName, playlistDialog)
    }
    DropdownMenuItem(text = { Text("重命名") }, leadingIcon = { MobileIcon(MobileIcons.LibraryMusic, Color.Unspecified, Modifier.size(19.dp)) }, onClick = rename)
    // indexOf returns -1 when the playlist is absent, which disables up. For example, index 2 in a
    // list of 3 enables up, but disables down because 2 equals lastIndex.
    val enabledUp = playlists.indexOf(playlist) > 0
    val moveUp = remember(rowMenu, movePlaylist, playlist) { MenuMovePlaylistUpAction(movePlaylist, playlist, rowMenu) }
    DropdownMenuItem(text = { Text("上移") }, leadingIcon = { MobileIcon(MobileIcons.ArrowUpward, Color.Unspecified, Modifier.size(19.dp)) }, onClick = moveUp, enabled = enabledUp)
    val enabledDown = playlists.indexOf(playlist) < playlists.lastIndex
    val moveDown = remember(rowMenu, movePlaylist, playlist) { MenuMovePlaylistDownAction(movePlaylist, playlist, rowMenu) }
    // The downward icon is the upward arrow rotated 180 degrees.
    DropdownMenuItem(text = { Text("下移") }, leadingIcon = { MobileIcon(MobileIcons.ArrowUpward, Color.Unspecified, Modifier.rotate(180f).size(19.dp)) }, onClick = moveDown, enabled = enabledDown)
    val delete = remember(rowMenu, playlist) {
        DeletePlaylistAction(playlist, rowMenu, playlistDeleteTarget)
    }
    DropdownMenuItem(text = { Text("删除歌单") }, leadingIcon = { MobileIcon(MobileIcons.LibraryMusic, Color.Unspecified, Modifier.size(19.dp)) }, onClick = delete)
}

/**
 * Alias for the filled Material icon set used by these menu items.
 */
internal typealias MobileIcons = Icons.Filled

/**
 * The icon carries no content description, so the item's text label is what names the action.
 */
@Composable
internal fun MobileIcon(icon: ImageVector, tint: Color, modifier: Modifier) = Icon(icon, contentDescription = null, modifier = modifier, tint = tint)
