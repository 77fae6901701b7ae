/*
 * Orders local and remote songs together by title, artist, album or date added, and returns their
 * ids. Both kinds of track are reduced to the same sort entry. The entries are then compared by
 * the chosen key in the chosen direction, with blank or non-positive keys placed last. Ties fall
 * back to title, then to id.
 */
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
    // Sort code 1 is artist, 2 is album and 3 is date added; any other value sorts by title.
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
            // Ties break on case-insensitive title and then on id, both always ascending, so equal
            // keys keep a fixed order in either direction.
            comparison.takeIf { it != 0 }
                ?: first.title.compareTo(second.title, ignoreCase = true).takeIf { it != 0 }
                ?: first.id.compareTo(second.id)
        }
        .map { it.id }
}

// Compares two sort keys in the chosen direction; a missing key (blank) sorts last either way.
internal fun compareMissingLast(first: String, second: String, ascending: Boolean): Int = when {
    // Example: descending artists "B", "", "A" sort as B, A, then the blank one.
    first.isBlank() && second.isBlank() -> 0
    first.isBlank() -> 1
    second.isBlank() -> -1
    else -> first.compareTo(second, ignoreCase = true).let { if (ascending) it else -it }
}

// A time at or below zero is missing and sorts last either way.
internal fun compareMissingLast(first: Long, second: Long, ascending: Boolean): Int = when {
    // Example: ascending times 5, 0, 3 sort as 3, 5, then 0.
    first <= 0 && second <= 0 -> 0
    first <= 0 -> 1
    second <= 0 -> -1
    else -> first.compareTo(second).let { if (ascending) it else -it }
}
