/*
 * Passes a Long ms value to MainActivity.seekToMs with no clamping here.
 */
package com.ixvavex.android

internal class SeekToMsRef(private val activity: MainActivity) : Function1<Long, Unit> { override fun invoke(ms: Long) { activity.seekToMs(ms) } }
