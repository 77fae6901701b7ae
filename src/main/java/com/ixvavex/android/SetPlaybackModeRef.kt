/*
 * Passes an Int mode to MainActivity.setPlaybackMode with no range check here.
 */
package com.ixvavex.android

internal class SetPlaybackModeRef(private val activity: MainActivity) : Function1<Int, Unit> { override fun invoke(mode: Int) { activity.setPlaybackMode(mode) } }
