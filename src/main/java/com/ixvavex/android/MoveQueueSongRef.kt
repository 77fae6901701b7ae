/*
 * Forwards a queue song id and integer target to MainActivity.moveQueueSong unchanged.
 */
package com.ixvavex.android

internal class MoveQueueSongRef(private val activity: MainActivity) : Function2<String, Int, Unit> { override fun invoke(id: String, target: Int) { activity.moveQueueSong(id, target) } }
