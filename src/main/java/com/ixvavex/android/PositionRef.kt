/*
 * Returns MainActivity.position() as a Long, fetched again on every invocation.
 */
package com.ixvavex.android

internal class PositionRef(private val activity: MainActivity) : Function0<Long> { override fun invoke(): Long = activity.position() }
