/*
 * Reads the saved lyric lines for an id from the activity's lyrics store.
 */
package com.ixvavex.android

import com.ixvavex.shared.LyricLine

internal suspend fun MainActivity.readSavedLyrics(id: String): List<LyricLine> =
    lyrics.read(id)
