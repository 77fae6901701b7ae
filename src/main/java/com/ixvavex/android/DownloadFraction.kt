/*
 * Reads the download's fraction anew on every call; it may be null.
 */
package com.ixvavex.android

private class DownloadFraction(
    private val item: OfflineDownload,
) : () -> Float? {
    override fun invoke(): Float? = item.fraction
}
