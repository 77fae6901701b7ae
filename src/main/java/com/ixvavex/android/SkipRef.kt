/*
 * Passes an Int direction to MainActivity.skip with no range check here.
 */
package com.ixvavex.android

internal class SkipRef(private val activity: MainActivity) : Function1<Int, Unit> { override fun invoke(direction: Int) { activity.skip(direction) } }
