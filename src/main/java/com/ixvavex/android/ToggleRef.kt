/*
 * Wraps MainActivity.toggle as a no-argument function object returning Unit.
 */
package com.ixvavex.android

internal class ToggleRef(private val activity: MainActivity) : Function0<Unit> { override fun invoke() { activity.toggle() } }
