/*
 * Passes lyric content text straight to MainActivity.writeLyricsToTag unchanged.
 */
package com.ixvavex.android

internal class WriteLyricsToTagRef(private val activity: MainActivity) : Function1<String, Unit> { override fun invoke(content: String) { activity.writeLyricsToTag(content) } }
