/*
 * Extracts FLAC metadata by walking the metadata block headers after the fLaC marker and decoding
 * the Vorbis comment block into FlacTags. readFlacTags uses a caller-supplied positional reader
 * and returns only tags. webDavFlacInfo starts from a WebDAV prefix, also decodes STREAMINFO,
 * picks cover art from picture blocks and builds an AudioInfo. Both walks give up after 32 blocks
 * or at the block flagged last, and most bad sizes return null; an incomplete remote chunk throws
 * instead.
 */
package com.ixvavex.android

import com.ixvavex.shared.AlbumCatalog
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Null strings mean the key was absent or blank.
 */
data class FlacTags(
    val title: String?,
    val artist: String?,
    val album: String?,
    val lyrics: String? = null,
    val albumArtist: String? = null,
    val year: String? = null,
    /** 光盘号。0 表示未读到 */
    val discNumber: Int = 0,
    /** 音轨号。0 表示未读到 */
    val trackNumber: Int = 0
)

/**
 * Keeps a leading four-digit year, e.g. "2019-05-02" gives "2019", while "19", "20a1" or "0000"
 * give null.
 */
fun albumYear(date: String?): String? {
    val value = date?.trim().orEmpty().take(4)
    return if (value.length == 4 && value.all { it in '0'..'9' } && value != "0000") value else null
}

fun readFlacTags(readAt: (Long, Int) -> ByteArray): FlacTags? {
    // One 64 KiB read serves most block headers from memory.
    val header = readAt(0, 64 * 1024)
    if (!header.take(4).toByteArray().contentEquals("fLaC".toByteArray(Charsets.UTF_8))) return null
    var offset = 4L
    repeat(32) {
        val block = readFlacTagsBytes(header, readAt, offset, 4)
        if (block.size != 4) return null
        // The top bit flags the last block and the low seven give its type; type 4 is the Vorbis
        // comment block.
        val type = block[0].toInt() and 0x7F
        // A 24-bit big-endian length, e.g. bytes 00 01 00 give 256.
        val length = ((block[1].toInt() and 0xFF) shl 16) or ((block[2].toInt() and 0xFF) shl 8) or (block[3].toInt() and 0xFF)
        offset += 4
        if (type == 4) {
            if (length > 256 * 1024) return null
            return parseVorbisComments(readFlacTagsBytes(header, readAt, offset, length))
        }
        offset += length
        // The flag is tested after skipping the block, so a last block that is not type 4 ends
        // with null.
        if (block[0].toInt() and 0x80 != 0) return null
    }
    return null
}

private fun readFlacTagsBytes(header: ByteArray, readAt: (Long, Int) -> ByteArray, offset: Long, size: Int): ByteArray {
    if (size < 0 || offset < 0 || size > 256 * 1024) return ByteArray(0)
    if (offset + size <= header.size) return header.copyOfRange(offset.toInt(), offset.toInt() + size)
    // Bytes past the initial read are fetched in bounded chunks.
    val out = ByteArray(size)
    var copied = 0
    while (copied < size) {
        val bytes = readAt(offset + copied, (size - copied).coerceAtMost(64 * 1024))
        // An empty or oversized reply yields an empty array, which readFlacTags treats as failure,
        // instead of looping or overrunning out.
        if (bytes.isEmpty() || bytes.size > size - copied) return ByteArray(0)
        bytes.copyInto(out, copied)
        copied += bytes.size
    }
    return out
}

fun parseVorbisComments(data: ByteArray): FlacTags? {
    var offset = 0
    fun next(): Int? {
        if (offset + 4 > data.size) return null
        // Lengths are 32-bit little-endian, e.g. 05 00 00 00 is 5; building a Long lets the bound
        // check reject values too large for Int.
        val length = (0 until 4).fold(0L) { acc, index -> acc or ((data[offset + index].toLong() and 0xFF) shl (index * 8)) }
        offset += 4
        if (length > data.size - offset) return null
        return length.toInt()
    }
    val vendorLength = next() ?: return null
    offset += vendorLength
    val count = next() ?: return null
    // Caps the loop so a corrupt count cannot drive a huge iteration.
    if (count > 10_000) return null
    val values = linkedMapOf<String, String>()
    repeat(count) {
        val length = next() ?: return null
        val comment = String(data.copyOfRange(offset, offset + length), Charsets.UTF_8)
        offset += length
        val equals = comment.indexOf('=')
        // Keys are case-insensitive and the first non-blank value wins; a blank value is skipped,
        // so a later duplicate can still fill the key.
        if (equals > 0) values.putIfAbsent(
            comment.substring(0, equals).uppercase(Locale.ROOT),
            comment.substring(equals + 1).trim().takeIf { it.isNotEmpty() } ?: return@repeat
        )
    }
    val tags = FlacTags(
        values["TITLE"],
        values["ARTIST"] ?: values["ALBUMARTIST"] ?: values["ALBUM ARTIST"],
        values["ALBUM"],
        values["LYRICS"],
        values["ALBUMARTIST"] ?: values["ALBUM ARTIST"],
        albumYear(values["DATE"] ?: values["YEAR"]),
        AlbumCatalog.number(values["DISCNUMBER"] ?: values["DISC"]),
        AlbumCatalog.number(values["TRACKNUMBER"] ?: values["TRACK"])
    )
    // albumArtist is not tested here, but whenever it is set it also fills artist, so it still
    // counts.
    return tags.takeIf { tags.title != null || tags.artist != null || tags.album != null || tags.lyrics != null || tags.year != null || tags.discNumber != 0 || tags.trackNumber != 0 }
}

@Throws(IOException::class)
internal fun webDavFlacInfo(
    client: WebDavClient,
    url: String,
    prefix: WebDavClient.Range = client.readRangeWithRecovery(url, 0, 512 * 1024),
    allowExtraReads: Boolean = true
): WebDavFlacMetadata? {
    val data = prefix.bytes
    // 42 bytes covers the marker, the STREAMINFO header (type 0, length 34) and its body.
    if (data.size < 42 || data.copyOfRange(0, 4).contentEquals("fLaC".toByteArray(Charsets.UTF_8)).not()) return null
    if ((data[4].toInt() and 0x7F) != 0 || data[5].toInt() != 0 || data[6].toInt() != 0 || data[7].toInt() != 34) return null
    // These eight bytes pack sample rate (20 bits), channels minus one (3), bits per sample minus
    // one (5) and total samples (36).
    val info = ByteBuffer.wrap(data, 18, 8).long
    val sampleRate = (info ushr 44).toInt()
    val totalSamples = info and 0xFFFFFFFFFL
    if (sampleRate == 0 || totalSamples == 0L) return null
    val channels = ((info ushr 41) and 0x7L).toInt() + 1
    val bits = ((info ushr 36) and 0x1FL).toInt() + 1
    var offset = 4L
    var picture: ByteArray? = null
    var hasFrontPicture = false
    var cachedArtworkBytes = 0
    var tags: FlacTags? = null
    repeat(32) {
        // prefix.size, which every later chunk must report as well, bounds each block.
        if (offset + 4 > prefix.size) return null
        val block = readFlacInfoBytes(data, allowExtraReads, client, url, prefix, offset, 4)
            ?: return null
        if (block.size != 4) return null
        val lastBlock = block[0].toInt() and 0x80 != 0
        val type = block[0].toInt() and 0x7F
        val length = ((block[1].toInt() and 0xFF) shl 16) or ((block[2].toInt() and 0xFF) shl 8) or (block[3].toInt() and 0xFF)
        offset += 4
        if (offset + length > prefix.size) return null
        // Comment blocks over 256 KiB are skipped, leaving any tags already parsed.
        if (type == 4 && length in 1..256 * 1024) {
            val comments = readFlacInfoBytes(data, allowExtraReads, client, url, prefix, offset, length) ?: return null
            tags = parseVorbisComments(comments)
        } else if (
            type == 6 &&
            !hasFrontPicture &&
            length in 32..10_000_000 - cachedArtworkBytes
        ) {
            // Picture lengths are charged against a 10,000,000-byte total even when decoding
            // fails, e.g. after 6,000,000 bytes a 5,000,000-byte block is skipped.
            cachedArtworkBytes += length
            val block = readFlacInfoBytes(data, allowExtraReads, client, url, prefix, offset, length)
                ?: return null
            flacPicture(block)?.let { artwork ->
                if (picture == null || artwork.first == 3) {
                    cachedThumbnail(artwork.second)?.let {
                        picture = it
                        hasFrontPicture = artwork.first == 3
                    }
                }
            }
        }
        offset += length
        if (lastBlock) {
            // Duration in milliseconds, e.g. 441,000 samples at 44,100 Hz give 10,000.
            return WebDavFlacMetadata(
                AudioInfo("FLAC · ${sampleRate / 1000.0} kHz · $bits bit · $channels 声道", tags?.artist, tags?.album, picture, totalSamples * 1000 / sampleRate, tags?.title),
                tags
            )
        }
    }
    return null
}

private fun readFlacInfoBytes(
    data: ByteArray,
    allowExtraReads: Boolean,
    client: WebDavClient,
    url: String,
    prefix: WebDavClient.Range,
    offset: Long,
    size: Int
): ByteArray? {
    if (offset + size <= data.size) return data.copyOfRange(offset.toInt(), offset.toInt() + size)
    // Without extra reads, a block past the prefix makes webDavFlacInfo return null.
    if (!allowExtraReads) return null
    val bytes = ByteArray(size)
    // Reuse the bytes already in the prefix, then read the rest in bounded chunks.
    var copied = (data.size - offset).coerceIn(0, size.toLong()).toInt()
    if (copied > 0) data.copyInto(bytes, 0, offset.toInt(), offset.toInt() + copied)
    while (copied < size) {
        val length = minOf(2 * 1024 * 1024, size - copied)
        val chunk = client.readRangeWithRecovery(url, offset + copied, length)
        // A short or differently sized chunk throws rather than returning null.
        if (chunk.size != prefix.size || chunk.bytes.size != length) throw IOException("远程 FLAC 元数据不完整")
        chunk.bytes.copyInto(bytes, copied)
        copied += length
    }
    return bytes
}

private fun flacPicture(data: ByteArray): Pair<Int, ByteArray>? {
    // Truncated data makes ByteBuffer throw inside runCatching, which becomes null.
    return runCatching {
        val buffer = ByteBuffer.wrap(data)
        // Layout: type, length-prefixed MIME type and description, 16 fixed bytes, then
        // length-prefixed image data.
        val type = buffer.int
        repeat(2) {
            val length = buffer.int
            if (length < 0 || length > buffer.remaining()) return null
            buffer.position(buffer.position() + length)
        }
        buffer.position(buffer.position() + 16)
        val length = buffer.int
        if (length <= 0 || length > buffer.remaining()) return null
        ByteArray(length).also(buffer::get).let { type to it }
    }.getOrNull()
}
