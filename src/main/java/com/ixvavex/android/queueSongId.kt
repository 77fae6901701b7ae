/*
 * Holds an unbound property reference that reads a QueueSong's id.
 */
package com.ixvavex.android

private val queueSongId = QueueSong::id
