/*
 * Passes an id to MainActivity.removeLyrics, adding no checks of its own.
 */
package com.ixvavex.android

internal class RemoveLyricsRef(private val activity: MainActivity) : Function1<String, Unit> { override fun invoke(id: String) { activity.removeLyrics(id) } }
