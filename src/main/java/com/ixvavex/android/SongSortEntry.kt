/*
 * Holds a song id plus the title, artist, album and addedAt sort keys.
 */
package com.ixvavex.android

internal data class SongSortEntry(val id: String, val title: String, val artist: String, val album: String, val addedAt: Long)
