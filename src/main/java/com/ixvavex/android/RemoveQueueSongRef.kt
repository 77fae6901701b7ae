/*
 * Passes a queue song id to MainActivity.removeQueueSong, adding no checks here.
 */
package com.ixvavex.android

internal class RemoveQueueSongRef(private val activity: MainActivity) : Function1<String, Unit> { override fun invoke(id: String) { activity.removeQueueSong(id) } }
