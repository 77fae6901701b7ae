/*
 * Builds in-memory WAV, MP3, FLAC and M4A files for the tests, each with title, artist and similar
 * tags placed where a tag reader looks for them. Small helpers write 32-bit integers in either
 * byte order and join byte arrays. chunk writes a RIFF chunk and atom an MP4 box, and the format
 * functions nest them. Only wav carries real sound; the others hold zeros or no audio at all.
 */
package com.ixvavex.android

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Small audio files with tags, written byte by byte as their formats lay them out.
object TestAudio {
    private fun le32(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
    private fun be32(value: Int) = ByteBuffer.allocate(4).putInt(value).array()
    private fun bytes(vararg parts: ByteArray) = ByteArrayOutputStream().apply { parts.forEach(::write) }.toByteArray()
    /**
     * For example, a 5-byte body gives 4 + 4 + 5 + 1 = 14 bytes, since the zero pad byte is added
     * only for an odd length to keep chunks on even offsets.
     */
    private fun chunk(id: String, body: ByteArray) = bytes(id.toByteArray(Charsets.ISO_8859_1), le32(body.size), body, ByteArray(body.size and 1))

    // 16-bit mono PCM: a 440 Hz tone of the given length.
    fun pcm(seconds: Double, rate: Int = 8000) = ByteBuffer.allocate((seconds * rate).toInt() * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        // Each sample is a 440 Hz sine at amplitude 8000. At 8000 Hz, one second gives 8000
        // samples, or 16000 bytes.
        for (i in 0 until capacity() / 2) putShort((Math.sin(i * 2 * Math.PI * 440 / rate) * 8000).toInt().toShort())
    }.array()

    fun wav(title: String, artist: String, album: String, seconds: Double = 1.0, id3: ByteArray? = null): ByteArray {
        val rate = 8000
        // The fmt fields are PCM format 1, one channel, the sample rate, a byte rate of rate * 2 =
        // 16000, a block align of 2 and 16 bits per sample.
        val format = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).array()
        // Each INFO value ends in a zero byte, so "Smb Song" becomes a 9-byte body that chunk pads
        // to 10.
        fun info(id: String, text: String) = chunk(id, text.toByteArray() + 0)
        val list = chunk("LIST", bytes("INFO".toByteArray(), info("INAM", title), info("IART", artist), info("IPRD", album)))
        val body = bytes("WAVE".toByteArray(), chunk("fmt ", format), list, id3?.let { chunk("id3 ", it) } ?: ByteArray(0), chunk("data", pcm(seconds, rate)))
        return bytes("RIFF".toByteArray(), le32(body.size), body)
    }

    // An ID3v2.3 tag with text frames, such as "TIT2" to "Title".
    fun id3(frames: Map<String, String>): ByteArray {
        val body = bytes(*frames.map { (id, text) ->
            val data = byteArrayOf(3) + text.toByteArray()
            bytes(id.toByteArray(), be32(data.size), byteArrayOf(0, 0), data)
        }.toTypedArray())
        val size = body.size
        // The size is synchsafe, with 7 bits per byte and the high bit clear. For example, a
        // 200-byte body gives 0, 0, 1, 72.
        val synchsafe = byteArrayOf((size shr 21 and 127).toByte(), (size shr 14 and 127).toByte(), (size shr 7 and 127).toByte(), (size and 127).toByte())
        return bytes("ID3".toByteArray(), byteArrayOf(3, 0, 0), synchsafe, body)
    }

    fun mp3(frames: Map<String, String>) = id3(frames) + ByteArray(256)

    fun flac(comments: Map<String, String>): ByteArray {
        val vendor = "test".toByteArray()
        val entries = comments.map { (key, value) -> "$key=$value".toByteArray() }
        val comment = bytes(le32(vendor.size), vendor, le32(entries.size), *entries.flatMap { listOf(le32(it.size), it) }.toTypedArray())
        // The block type sits in the low seven bits and the last-block flag in the top bit,
        // followed by a 24-bit big-endian length. Type 0 is STREAMINFO, left as 34 zero bytes
        // here, and type 4 is the Vorbis comment.
        fun header(type: Int, last: Boolean, length: Int) = byteArrayOf((type or if (last) 0x80 else 0).toByte(), (length shr 16).toByte(), (length shr 8).toByte(), length.toByte())
        return bytes("fLaC".toByteArray(), header(0, false, 34), ByteArray(34), header(4, true, comment.size), comment)
    }

    // An MP4 file whose moov/udta/meta/ilst holds the given items, such as "©nam" to "Title".
    fun m4a(items: Map<String, String>): ByteArray {
        fun atom(type: String, vararg body: ByteArray): ByteArray {
            val content = bytes(*body)
            return bytes(be32(content.size + 8), type.toByteArray(Charsets.ISO_8859_1), content)
        }
        val ilst = atom("ilst", *items.map { (type, value) ->
            val data = if (type == "trkn") byteArrayOf(0, 0, 0, value.toByte(), 0, 0, 0, 0) else value.toByteArray()
            atom(type, atom("data", be32(1), be32(0), data))
        }.toTypedArray())
        return bytes(atom("ftyp", "M4A ".toByteArray(), be32(0)), atom("moov", atom("udta", atom("meta", be32(0), ilst))))
    }
}
