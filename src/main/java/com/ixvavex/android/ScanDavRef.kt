/*
 * Wraps MainActivity.scanDav as a no-argument function object returning Unit.
 */
package com.ixvavex.android

internal class ScanDavRef(private val activity: MainActivity) : Function0<Unit> { override fun invoke(): Unit = activity.scanDav() }
