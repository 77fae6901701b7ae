package com.ixvavex.android

import androidx.compose.foundation.lazy.LazyItemScope

import androidx.compose.foundation.rememberScrollState

import androidx.compose.foundation.horizontalScroll

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A track the home page may suggest.
data class HomeCandidate(val id: String, val title: String)

// Plays a home list from one of its tracks and opens the player.
fun playHome(playlist: List<String>, title: String, id: String, playPlaylist: (String, LocalPlaylist) -> Unit, showPlayer: MutableState<Boolean>) {
    playPlaylist(id, LocalPlaylist("home", title, playlist))
    showPlayer.value = true
}

private val homeSections = listOf("最近添加", "最常播放", "最近播放")
// Home filters: 1 favourites, 3 played, 4 recently played.
private val homeFilters = listOf(1 to "收藏", 3 to "播放过", 4 to "最近播放")

@Composable
internal fun HomePage(
    activity: MainActivity,
    homeSection: MutableIntState,
    homeFilter: MutableIntState,
    selectedPlaylist: MutableState<String?>,
    playlistOpen: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>,
) {
    val singletons = MainActivitySingletons
    val tracks = activity.tracks.toList()
    val byId = tracks.associateBy(LocalTrack::id)
    val session = remember { HomeCandidateSession() }
    // The suggestions are picked once the library has tracks, and kept until refreshed; songs of disabled folders are left out.
    val suggestable = { tracks.filterNot(activity::inDisabledFolder).map { HomeCandidate(it.id, it.title) } }
    if (tracks.isNotEmpty()) session.initialize(suggestable)
    val playPlaylist: (String, LocalPlaylist) -> Unit = activity::playPlaylist
    val open = selectedPlaylist.value?.let { id -> activity.playlists.firstOrNull { it.id == id } }
    if (open != null) return PlaylistDetail(activity, open, showPlayer)
    val naming = remember { mutableStateOf(false) }
    val sorting = remember { mutableStateOf(false) }
    val playlistName = remember { mutableStateOf("") }
    val playlistDialog = remember { mutableStateOf<String?>(null) }
    val playlistDeleteTarget = remember { mutableStateOf("") }
    val section = when (homeSection.intValue) {
        0 -> tracks.sortedByDescending { it.addedAt }.map(LocalTrack::id)
        1 -> activity.playCounts.filterValues { it > 0 }.keys.sortedWith(PlayCountDescending(activity.playCounts)).filter(byId::containsKey)
        else -> activity.recentIds.filter(byId::containsKey)
    }
    val filtered = when (homeFilter.intValue) {
        1 -> tracks.filter { it.id in activity.favorites }
        3 -> tracks.filter { (activity.playCounts[it.id] ?: 0) > 0 }
        4 -> tracks.filter { it.id in activity.recentIds }
        else -> null
    }
    // The server's songs that pass the same filter.
    val remoteSnapshot = androidx.compose.runtime.rememberUpdatedState(activity.remoteTracks.toList())
    val filteredRemote = if (filtered == null) emptyList()
        else filterRemoteTracks(remoteSnapshot, activity.remoteFavorites, activity.playCounts, activity.recentIds, homeFilter)
    val filteredIds = filtered.orEmpty().map(LocalTrack::id) + filteredRemote.map(RemoteTrack::id)
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        if (tracks.isEmpty()) item(content = singletons.noSongsYetText)
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("随便听听", color = primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                TextButton(onClick = { session.refresh(suggestable()) }) { Text("换一批", color = accent) }
            }
        }
        item {
            HomeColumns(activity, session.candidates, showPlayer) { _, id -> PlayHomeAction(session.playableIds(byId.keys), id, playPlaylist, showPlayer)() }
        }
        item {
            Row {
                homeSections.forEachIndexed { index, name ->
                    TextButton(onClick = { homeSection.intValue = index }) { Text(name, color = if (homeSection.intValue == index) accent else secondary) }
                }
            }
        }
        item {
            // The section's songs in columns of four, scrolled sideways, drawn by MusicItemContent.
            val columns = section.chunked(4)
            val column = MusicItemContent(columns, 240.dp, false, tracks, activity.remoteTracks, activity, emptyMap(),
                { id, list -> playPlaylist(id, list); showPlayer.value = true }, homeSection, section, activity::favorite,
                activity::favoriteRemote, activity.favorites, activity.remoteFavorites)
            Row(Modifier.horizontalScroll(rememberScrollState())) { columns.indices.forEach { column(this@item, it) } }
        }
        item {
            Row {
                homeFilters.forEach { (code, name) ->
                    TextButton(onClick = { homeFilter.intValue = if (homeFilter.intValue == code) 0 else code }) {
                        Text(name, color = if (homeFilter.intValue == code) accent else secondary)
                    }
                }
            }
        }
        filtered?.let { list ->
            items(list, key = { "filter:" + it.id }) { track ->
                CollectionSongRow(track, null, track.id in activity.favorites, onPlay = {
                    playHome(filteredIds, "首页", track.id, playPlaylist, showPlayer)
                }, onFavorite = { FavoriteAction(activity)(track) })
            }
        }
        items(filteredRemote, key = { "filter:" + it.id }) { track ->
            CollectionSongRow(null, track, track.id in activity.remoteFavorites, onPlay = {
                playHome(filteredIds, "首页", track.id, playPlaylist, showPlayer)
            }, onFavorite = { FavoriteRemoteAction(activity)(track) })
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("歌单", color = primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                TextButton(onClick = { sorting.value = !sorting.value }) { Text(if (sorting.value) "完成" else "排序", color = accent) }
                TextButton(onClick = { naming.value = true }) { Text("新建歌单", color = accent) }
            }
        }
        val row = PlaylistItemContent(activity.playlists, activity, tracks, activity.remoteTracks, selectedPlaylist, playlistOpen, sorting,
            activity.playlists, MovePlaylistRef(activity), playlistName, playlistDialog, playlistDeleteTarget)
        items(activity.playlists.size, key = { "playlist:" + activity.playlists[it].id }) { with(row) { Content(it) } }
    }
    if (naming.value) PlaylistNameDialog(null, onDismiss = { naming.value = false }) { CreatePlaylistAction(activity)(it); naming.value = false }
    playlistDialog.value?.let { id ->
        PlaylistNameDialog(playlistName.value, onDismiss = { playlistDialog.value = null }) { RenamePlaylistAction(activity)(id, it); playlistDialog.value = null }
    }
    if (playlistDeleteTarget.value.isNotEmpty()) DeletePlaylistDialog(activity, playlistDeleteTarget.value) { playlistDeleteTarget.value = "" }
}

// Asks before a playlist is deleted; its songs stay.
@Composable
private fun DeletePlaylistDialog(activity: MainActivity, id: String, close: () -> Unit) {
    val singletons = MainActivitySingletons
    AlertDialog(
        onDismissRequest = close,
        title = singletons.deletePlaylistQuestionText,
        text = singletons.deletePlaylistOnlyNoteText,
        confirmButton = { TextButton(onClick = { DeletePlaylistAction(activity)(id); close() }, content = singletons.deleteButtonText) },
        dismissButton = { TextButton(onClick = close, content = singletons.cancelButtonTextC) },
    )
}

// Asks for a playlist's name: a new one, or a new name for name.
@Composable
internal fun PlaylistNameDialog(name: String?, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    val text = remember { mutableStateOf(name.orEmpty()) }
    val singletons = MainActivitySingletons
    AlertDialog(
        onDismissRequest = onDismiss,
        title = if (name == null) singletons.newPlaylistNameText else singletons.playlistNameText,
        text = { OutlinedTextField(text.value, { text.value = it }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onSave(text.value) }, content = singletons.saveButtonText) },
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.cancelButtonTextB) },
    )
}

// One playlist: its songs, played from a tap, removed from it, and songs to add.
@Composable
internal fun PlaylistDetail(activity: MainActivity, playlist: LocalPlaylist, showPlayer: MutableState<Boolean>) {
    val singletons = MainActivitySingletons
    val byId = activity.tracks.associateBy(LocalTrack::id)
    val renaming = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        item {
            Text(playlist.name, color = primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Row {
                TextButton(onClick = { renaming.value = true }, content = { singletons.renameText() })
                TextButton(onClick = { activity.movePlaylist(playlist.id, -1) }, content = { singletons.moveUpText() })
                TextButton(onClick = { activity.movePlaylist(playlist.id, 1) }, content = { singletons.moveDownText() })
                TextButton(onClick = { deleting.value = true }, content = { singletons.deletePlaylistText() })
            }
        }
        val row = CollectionItem(playlist.trackIds, activity.tracks, activity.remoteTracks, activity.favorites, activity.remoteFavorites, activity,
            { id, list -> activity.playPlaylist(id, list); showPlayer.value = true }, playlist.trackIds, activity::favorite, FavoriteRemoteAction(activity),
            playlist, SetPlaylistTrackRef(activity))
        items(playlist.trackIds.size, key = { "song:" + playlist.trackIds[it] }) { row(this, it) }
        item(content = singletons.addSongsHeader)
        val addable = activity.tracks.filter { it.id !in playlist.trackIds }
        val addRow = TrackItem(addable, activity::setPlaylistTrack, playlist)
        items(addable.size, key = { "add:" + addable[it].id }) { addRow(this, it) }
        val addableRemote = activity.remoteTracks.filter { it.id !in playlist.trackIds }
        val addRemoteRow = TrackRowItem(addableRemote, activity::setPlaylistTrack, playlist)
        items(addableRemote.size, key = { "add:" + addableRemote[it].id }) { addRemoteRow(this, it) }
    }
    if (renaming.value) PlaylistNameDialog(playlist.name, onDismiss = { renaming.value = false }) {
        RenamePlaylistAction(activity)(playlist.id, it); renaming.value = false
    }
    if (deleting.value) DeletePlaylistDialog(activity, playlist.id) { deleting.value = false }
}

// Home songs in side-by-side columns of four, scrolled sideways, each row drawn by IxvaVexHomeItem.
@Composable
private fun LazyItemScope.HomeColumns(activity: MainActivity, candidates: List<HomeCandidate>, showPlayer: MutableState<Boolean>, play: (List<HomeCandidate>, String) -> Unit) {
    val columns = candidates.chunked(4)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        columns.indices.forEach { index ->
            IxvaVexHomeItem(index, columns, 240.dp, false, activity.tracks.associateBy(LocalTrack::id), activity.remoteTracks.associateBy(RemoteTrack::id),
                activity, emptyMap(), play, showPlayer, candidates, { it?.let(activity::favorite) }, { it?.let(activity::favoriteRemote) },
                activity.favorites, activity.remoteFavorites)
        }
    }
}
