/*
 * Wraps MainActivity.clearUpcomingQueue as a no-argument function object returning Unit.
 */
package com.ixvavex.android

internal class ClearUpcomingQueueRef(private val activity: MainActivity) : Function0<Unit> { override fun invoke(): Unit = activity.clearUpcomingQueue() }
