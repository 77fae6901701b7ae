/*
 * Passes a Float fraction to MainActivity.seek with no clamping done here.
 */
package com.ixvavex.android

internal class SeekRef(private val activity: MainActivity) : Function1<Float, Unit> { override fun invoke(fraction: Float) { activity.seek(fraction) } }
