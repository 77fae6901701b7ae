/*
 * Answers whether an id has saved lyrics by asking the held LocalLyrics.
 */
package com.ixvavex.android

internal class HasSavedLyricsRef(private val lyrics: LocalLyrics) : Function1<String, Boolean> { override fun invoke(id: String): Boolean = lyrics.hasSavedLyrics(id) }
