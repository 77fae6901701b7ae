/*
 * Passes a queue song id to MainActivity.playQueueSong without checking it here.
 */
package com.ixvavex.android

internal class PlayQueueSongRef(private val activity: MainActivity) : Function1<String, Unit> { override fun invoke(id: String) { activity.playQueueSong(id) } }
