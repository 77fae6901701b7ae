package com.ixvavex.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun sortedSongIds(
    localSnapshot: List<LocalTrack>,
    remoteSnapshot: State<List<RemoteTrack>>,
    sort: Int,
    songSortAscending: MutableState<Boolean>,
): List<String> {
    val local = localSnapshot.map {
        SongSortEntry(
            id = it.id,
            title = it.title,
            artist = it.artist.orEmpty(),
            album = it.album.orEmpty(),
            addedAt = it.addedAt,
        )
    }
    val remote = remoteSnapshot.value.map {
        SongSortEntry(
            id = it.id,
            title = it.title,
            artist = it.artist.orEmpty(),
            album = it.album.orEmpty(),
            addedAt = it.addedAt,
        )
    }
    return (local + remote)
        .sortedWith { first, second ->
            val comparison = when (sort) {
                1 -> compareMissingLast(first.artist, second.artist, songSortAscending.value)
                2 -> compareMissingLast(first.album, second.album, songSortAscending.value)
                3 -> compareMissingLast(first.addedAt, second.addedAt, songSortAscending.value)
                else -> first.title.compareTo(second.title, ignoreCase = true).let {
                    if (songSortAscending.value) it else -it
                }
            }
            // Ties on the chosen key fall back to title, then id, both always ascending, so equal
            // keys keep one fixed order whichever direction is picked.
            comparison.takeIf { it != 0 }
                ?: first.title.compareTo(second.title, ignoreCase = true).takeIf { it != 0 }
                ?: first.id.compareTo(second.id)
        }
        .map { it.id }
}
