/*
 * Lets Android's MediaMetadataRetriever and an ID3 artwork reader read audio files on SMB shares
 * or WebDAV servers without downloading them whole. withRemoteAudioSource looks up the saved
 * account for the track, opens the file and passes the caller the file size, a fetch window and a
 * range reader. read wraps that range reader in a MediaDataSource that caches one window and caps
 * the total bytes fetched. Any failure, including an unknown account, yields null.
 */
package com.ixvavex.android

import android.content.Context
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import java.io.IOException

internal fun <T> inspectRemoteAudio(context: Context, track: RemoteTrack, inspect: (MediaMetadataRetriever) -> T?): T? =
    withRemoteAudioSource(context, track) { size, windowSize, readRange ->
        read(inspect, size, windowSize, readRange)
    }

/**
 * Only .wav and .mp3 paths are checked for embedded ID3 artwork; other extensions return null
 * without connecting.
 */
internal fun inspectRemoteId3Cover(context: Context, track: RemoteTrack): ByteArray? {
    if (!track.path.endsWith(".wav", ignoreCase = true) && !track.path.endsWith(".mp3", ignoreCase = true)) return null
    return withRemoteAudioSource(context, track) { size, _, readAt -> readId3Artwork(track.path, size, readAt) }
}

private fun <T> read(
    inspect: (MediaMetadataRetriever) -> T,
    size: Long,
    windowSize: Int = 64 * 1024,
    readRange: (Long, Int) -> ByteArray,
): T = object : MediaDataSource() {
    // Absolute file offset of the window currently held in bytes.
    private var start = 0L
    private var bytes = ByteArray(0)
    // Total bytes that may be fetched from the remote file for one inspection.
    private var remaining = 8 * 1024 * 1024

    override fun getSize() = size

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, count: Int): Int = synchronized(this) {
        if (count == 0) return 0
        if (position !in 0 until size) return -1
        // Fetch a new window only when the position lies outside the cached one.
        if (position < start || position >= start + bytes.size) {
            // Once the byte budget is spent, any read outside the cached window throws IOException
            // instead of fetching.
            if (remaining == 0) throw IOException("已达到远程元数据读取上限")
            // The window is clipped to the file end and to the remaining budget; e.g. size
            // 10,000,000 and position 9,990,000 with a 65,536 window fetch 10,000 bytes.
            val length = minOf(size - position, minOf(windowSize.toLong(), remaining.toLong())).toInt()
            bytes = readRange(position, length)
            start = position
            remaining -= bytes.size
        }
        val relative = (position - start).toInt()
        val length = minOf(count, bytes.size - relative)
        // A range reader that returned fewer bytes than requested can leave nothing to copy here,
        // which is reported as end of data.
        if (length == 0) return -1
        bytes.copyInto(buffer, offset, relative, relative + length)
        return length
    }

    override fun close() = Unit
}.let { source -> MediaMetadataRetriever().use { retriever -> retriever.setDataSource(source); inspect(retriever) } }

private fun <T> withRemoteAudioSource(
    context: Context,
    track: RemoteTrack,
    function: (Long, Int, (Long, Int) -> ByteArray) -> T?,
): T? = runCatching {
    if (track.smb) {
        // SMB accounts are matched by id and WebDAV accounts by URL; with no match the result is
        // null rather than an error.
        val account = SmbCredentials(context).all().firstOrNull { it.id == track.source } ?: return@runCatching null
        SmbConnection.connect(account.host, account.share, account.user, account.password, account.domain, account.port).use { connection ->
            connection.open(track.path).use { function(it.size, 64 * 1024, it::readAt) }
        }
    } else {
        val account = WebDavCredentials(context).all().firstOrNull { it.url == track.source } ?: return@runCatching null
        val client = client(account)
        // The first 256 KiB are fetched up front, and the response's total size becomes the size
        // reported to the data source.
        val probe = client.readRangeWithRecovery(track.path, 0, 256 * 1024)
        function(probe.size, 256 * 1024) { offset, length -> readWebDavRange(probe, client, track, offset, length) }
    }
}.getOrNull()

private fun readWebDavRange(
    probe: WebDavClient.Range,
    client: WebDavClient,
    track: RemoteTrack,
    offset: Long,
    length: Int,
): ByteArray =
    if (offset == 0L) {
        probe.bytes.copyOf(minOf(length, probe.bytes.size))
    } else {
        val range = client.readRangeWithRecovery(track.path, offset, length)
        // Later ranges must report the same total size as the probe; otherwise check throws and
        // the read fails.
        check(range.size == probe.size) { "远程文件已变化" }
        range.bytes
    }
