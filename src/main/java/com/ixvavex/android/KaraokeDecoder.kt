/*
 * Turns raw lyric file bytes into lyric lines. Bytes with a "krc1" header are XOR-masked with a
 * repeating key and then zlib-inflated, and other bytes are read as UTF-8. The resulting text
 * picks one of three parsers by its content.
 */
package com.ixvavex.android

import com.ixvavex.shared.KaraokeLyrics
import com.ixvavex.shared.LrcLyrics
import com.ixvavex.shared.LyricLine
import java.io.ByteArrayInputStream
import java.util.zip.InflaterInputStream

object KaraokeDecoder {
    // XOR key for "krc1" payloads (placeholder value)
    private val key = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    )

    fun parse(bytes: ByteArray): List<LyricLine> {
        // "krc1" files carry an XOR-obfuscated, zlib-compressed body after the 4-byte header
        val text = if (bytes.size >= 4 && bytes.copyOfRange(0, 4).contentEquals("krc1".toByteArray())) {
            // copyOfRange makes a new array, so the in-place XOR leaves the caller's bytes
            // unchanged.
            val encoded = bytes.copyOfRange(4, bytes.size)
            for (index in encoded.indices) {
                // The key repeats: with 16 key bytes, body byte 17 uses key[1].
                encoded[index] = (encoded[index].toInt() xor key[index % key.size].toInt()).toByte()
            }
            // A body that is not valid zlib data makes the inflater throw, and the exception
            // leaves parse.
            InflaterInputStream(ByteArrayInputStream(encoded)).use { it.readBytes().decodeToString() }
        } else {
            bytes.decodeToString()
        }
        return when {
            // This check runs first, so text that also matches the line pattern below still goes
            // to parseQrc.
            text.contains("LyricContent=") -> KaraokeLyrics.parseQrc(text)
            // This matches a line opening with something like "[1000,500]<". Any other text falls
            // through to LrcLyrics.parse.
            Regex("""(?m)^\[\d+,\d+]\s*<""").containsMatchIn(text) -> KaraokeLyrics.parseKrc(text)
            else -> LrcLyrics.parse(text)
        }
    }
}
