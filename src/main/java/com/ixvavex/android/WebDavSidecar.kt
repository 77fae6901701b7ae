/*
 * Fetches small files stored beside an audio file on a WebDAV server. For lyrics, it matches the
 * audio's base name with krc, then qrc, then lrc. For covers, it builds a list of image candidates
 * and passes it to firstReadableCover. read downloads a file in ranged chunks of at most
 * SIDECAR_COVER_LIMIT bytes and returns null when the reported total size exceeds the caller's
 * limit. firstReadableCover tries a preferred URL and then each distinct candidate, and it
 * swallows errors until one read succeeds.
 */
package com.ixvavex.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException

const val SIDECAR_COVER_LIMIT = 2L * 1024L * 1024L

internal object WebDavSidecar {
    fun read(client: WebDavClient, url: String, limit: Long): ByteArray? {
        val first = client.readRange(url, 0, minOf(SIDECAR_COVER_LIMIT, limit).toInt())
        // The first response already carries the total size, so an oversized file is rejected
        // before any further requests.
        if (first.size > limit) return null
        if (first.bytes.size.toLong() == first.size) return first.bytes
        val output = ByteArrayOutputStream(first.size.toInt()).apply { write(first.bytes) }
        var offset = first.bytes.size.toLong()
        while (offset < first.size) {
            val block = client.readRange(url, offset, minOf(SIDECAR_COVER_LIMIT, first.size - offset).toInt())
            // Every block must report the same total as the first one, so a file that changes
            // between requests fails rather than mixing versions.
            if (block.size != first.size) throw IOException("附属文件在读取时已变化")
            output.write(block.bytes); offset += block.bytes.size
        }
        return output.toByteArray()
    }
    /**
     * Resolving "." drops the last path segment, so a URL ending in /a/song.flac becomes the /a/
     * directory URL.
     */
    private fun directory(audioUrl: String) = URI(audioUrl).resolve(".").toString()
    fun lyrics(client: WebDavClient, audioUrl: String): ByteArray? {
        val base = URI(audioUrl).path.substringAfterLast('/').substringBeforeLast('.')
        val siblings = client.list(directory(audioUrl))
        return listOf("krc", "qrc", "lrc").firstNotNullOfOrNull { extension ->
            siblings.firstOrNull { !it.directory && it.name.equals("$base.$extension", true) }
        }?.let { read(client, it.url, 512L * 1024L) }
    }
    fun artwork(
        client: WebDavClient,
        audioUrl: String,
        preferred: String? = null,
        image: (ByteArray) -> ByteArray? = { it }
    ): ByteArray? {
        val base = URI(audioUrl).path.substringAfterLast('/').substringBeforeLast('.').lowercase()
        return firstReadableCover(
            preferred,
            { artworkCandidates(client, audioUrl, base) },
            { downloaded -> read(client, downloaded, SIDECAR_COVER_LIMIT)?.let(image) }
        )
    }
    private fun artworkCandidates(
        client: WebDavClient,
        audioUrl: String,
        baseName: String
    ): List<String> {
        val images = client.list(directory(audioUrl))
            .filterNot { it.directory }
            .associateBy { it.name.lowercase() }
        return sidecarNames(baseName, true).mapNotNull { images[it]?.url }
    }
}

fun firstReadableCover(
    preferred: String?,
    candidates: () -> List<String>,
    read: (String) -> ByteArray?
): ByteArray? {
    var failure: Exception? = null
    fun attempt(url: String): ByteArray? {
        return try {
            read(url)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only the first error is kept, and it is thrown at the end if no URL yields bytes.
            if (failure == null) failure = error
            null
        }
    }

    preferred?.let { url -> attempt(url)?.let { return it } }
    // Preferred can also be rediscovered by a sibling LIST, so still try every image if it fails.
    for (url in candidates().distinct()) {
        if (url == preferred) continue
        attempt(url)?.let { return it }
    }
    failure?.let { throw it }
    return null
}
