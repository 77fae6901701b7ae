package com.ixvavex.android

// Starts (or retries) and cancels a pending offline download through the calls it carries.
object OfflineStore {
    fun start(download: OfflineDownload) = download.resume()

    fun cancel(download: OfflineDownload) = download.discard()
}
