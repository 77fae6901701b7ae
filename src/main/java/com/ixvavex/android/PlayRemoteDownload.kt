/*
 * Checks offline capacity, then downloads the entry to a temporary file, throwing on cancellation
 * or when canDownload fails, and posts progress to the UI thread.
 */
package com.ixvavex.android

import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MainActivity.playRemoteDownload(client: WebDavClient, entry: DavEntry, temporary: File, key: String) {
    // Captured so the progress lambda can check this coroutine's cancellation.
    val context = coroutineContext
    val size = client.size(entry.url)
    // Existing usage counts only tracks flagged as offline copies.
    check(capacityAllows(library.tracks().filter { it.offlineCopy == true }.sumOf { it.file.length() }, size, maxOfflineMiB, filesDir.usableSpace)) { "离线容量上限或剩余空间不足" }
    client.download(entry.url, temporary) { done, total ->
        context.ensureActive()
        check(canDownload()) { "仅在 Wi-Fi 或有线网络下下载" }
        runOnUiThread {
            davState.downloadedBytes = done
            // A null total is stored as -1.
            davState.totalBytes = total ?: -1L
            updateOfflineDownload(key, done, total)
        }
    }
}
