/*
 * Passes a minute count to MainActivity.setSleepTimer with no range check here.
 */
package com.ixvavex.android

internal class SetSleepTimerRef(private val activity: MainActivity) : Function1<Int, Unit> { override fun invoke(minutes: Int) { activity.setSleepTimer(minutes) } }
