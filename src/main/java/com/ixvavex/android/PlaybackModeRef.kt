/*
 * Returns MainActivity.playbackMode() as an Int, fetched again on every invocation.
 */
package com.ixvavex.android

internal class PlaybackModeRef(private val activity: MainActivity) : Function0<Int> { override fun invoke(): Int = activity.playbackMode() }
