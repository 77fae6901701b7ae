/*
 * Passes each DavEntry it receives to MainActivity.streamRemote unchanged.
 */
package com.ixvavex.android

internal class StreamRemoteRef(private val activity: MainActivity) : Function1<DavEntry, Unit> { override fun invoke(entry: DavEntry) { activity.streamRemote(entry) } }
