/*
 * Passes each RemoteTrack it receives straight to MainActivity.downloadCatalog.
 */
package com.ixvavex.android

internal class DownloadCatalogRef(private val activity: MainActivity) : Function1<RemoteTrack, Unit> { override fun invoke(track: RemoteTrack) { activity.downloadCatalog(track) } }
