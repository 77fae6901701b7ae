/*
 * Forwards a source string to MainActivity.removeRemoteSource, adding no checks here.
 */
package com.ixvavex.android

internal class RemoveRemoteSourceRef(private val activity: MainActivity) : Function1<String, Unit> { override fun invoke(source: String) { activity.removeRemoteSource(source) } }
