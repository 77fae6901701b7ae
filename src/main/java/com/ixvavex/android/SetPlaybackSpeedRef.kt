/*
 * Passes a Float speed to MainActivity.setPlaybackSpeed with no range check here.
 */
package com.ixvavex.android

internal class SetPlaybackSpeedRef(private val activity: MainActivity) : Function1<Float, Unit> { override fun invoke(speed: Float) { activity.setPlaybackSpeed(speed) } }
