/*
 * Stateless singleton function that maps a download to its id string.
 */
package com.ixvavex.android

private object DownloadIdGetter : (OfflineDownload) -> String {
    override fun invoke(download: OfflineDownload): String = download.id
}
