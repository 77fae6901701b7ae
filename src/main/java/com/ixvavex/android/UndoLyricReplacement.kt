/*
 * Restores a replacement's previous lyric selection, returning the Boolean result from the lyrics
 * store.
 */
package com.ixvavex.android

internal suspend fun MainActivity.undoLyricReplacement(replacement: MainActivity.LyricReplacement): Boolean =
    lyrics.undoSelection(replacement.id, replacement.selected, replacement.previous)
