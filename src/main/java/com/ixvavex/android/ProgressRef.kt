/*
 * Returns MainActivity.progress() as a Float, fetched again on every invocation.
 */
package com.ixvavex.android

internal class ProgressRef(private val activity: MainActivity) : Function0<Float> { override fun invoke(): Float = activity.progress() }
