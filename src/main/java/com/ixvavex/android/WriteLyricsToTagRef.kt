package com.ixvavex.android

/**
 * The string reaches writeLyricsToTag unchanged; this wrapper adds no checks of its own.
 */
internal class WriteLyricsToTagRef(private val activity: MainActivity) : Function1<String, Unit> { override fun invoke(p1: String) { activity.writeLyricsToTag(p1) } }
