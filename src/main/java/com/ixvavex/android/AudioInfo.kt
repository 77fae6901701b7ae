/*
 * Holds a track's metadata and independent helpers that pick artwork, build one-line format
 * descriptions joined by " · ", and read a WAV file's PCM bit depth by walking its RIFF chunks.
 * None of the functions share state.
 */
package com.ixvavex.android

import android.media.AudioFormat
import androidx.media3.common.Format
import java.io.File
import java.io.RandomAccessFile

/** A track's metadata: the source string, artist, album, artwork, millisecond duration, and title. */
data class AudioInfo(
    val source: String,
    val artist: String?,
    val album: String?,
    val artwork: ByteArray?,
    val durationMs: Long? = null,
    val title: String? = null,
)

/**
 * Embedded art always wins. The manual cover is read only when embedded art is null and the file
 * exists as a regular file. Read errors are not caught.
 */
fun selectArtwork(manualCover: File?, embedded: ByteArray?): ByteArray? =
    embedded ?: manualCover?.takeIf(File::isFile)?.readBytes()

/**
 * Non-positive numeric fields are skipped, and so is a null MIME type. For example, 44100 Hz gives
 * "44.1 kHz" and 320000 b/s gives "320 kb/s". If every part is missing, the fallback label is
 * returned.
 */
fun sourceDescription(format: Format): String = listOf(
    format.sampleMimeType,
    format.sampleRate.takeIf { it > 0 }?.let { "${it / 1000.0} kHz" },
    format.channelCount.takeIf { it > 0 }?.let { "$it 声道" },
    format.bitrate.takeIf { it > 0 }?.let { "${it / 1000} kb/s" }
).filterNotNull().joinToString(" · ").ifBlank { "未知" }

/**
 * The encoding part is always present, so the result is never blank. For example, 48000 with
 * 16-bit PCM gives "48.0 kHz · 16-bit PCM".
 */
fun audioTrackDescription(sampleRate: Int, encoding: Int): String = listOf(
    sampleRate.takeIf { it > 0 }?.let { "${it / 1000.0} kHz" },
    when (encoding) {
        AudioFormat.ENCODING_PCM_8BIT -> "8-bit PCM"
        AudioFormat.ENCODING_PCM_16BIT -> "16-bit PCM"
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> "24-bit PCM"
        AudioFormat.ENCODING_PCM_32BIT -> "32-bit PCM"
        AudioFormat.ENCODING_PCM_FLOAT -> "32-bit 浮点 PCM"
        else -> "编码未识别"
    }
).filterNotNull().joinToString(" · ")

/**
 * Any I/O error, including a file shorter than its header, becomes null through runCatching. Files
 * that are not RIFF/WAVE, or whose format is not PCM or float, also give null.
 */
fun wavPcmBitDepth(file: File): Int? = runCatching {
    RandomAccessFile(file, "r").use { audio ->
        val header = ByteArray(12)
        audio.readFully(header)
        if (
            String(header, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(header, 8, 4, Charsets.US_ASCII) != "WAVE"
        ) return@use null
        // The walk is capped at 128 chunks so that a malformed file cannot loop forever.
        repeat(128) {
            if (audio.length() - audio.filePointer < 8) return@use null
            val id = ByteArray(4).also(audio::readFully)
            // RIFF sizes are little-endian while readInt is big-endian, so the bytes are reversed.
            // The value is read unsigned so sizes up to 4 GiB stay positive.
            val size = Integer.toUnsignedLong(Integer.reverseBytes(audio.readInt()))
            val chunkStart = audio.filePointer
            if (size > audio.length() - chunkStart) return@use null
            if (String(id, Charsets.US_ASCII) == "fmt ") {
                if (size < 16L) return@use null
                val format = java.lang.Short.reverseBytes(audio.readShort()).toInt() and 0xffff
                // Offset 14 in the fmt chunk is the bits-per-sample field, after the format tag,
                // channel count, sample rate, byte rate and block align.
                audio.seek(chunkStart + 14)
                val containerBits = java.lang.Short.reverseBytes(audio.readShort()).toInt()
                if (format == 0xfffe && size >= 40L) {
                    // This skips cbSize to reach the valid-bits field at offset 18. It then skips
                    // the channel mask and reads the sub-format's first four bytes.
                    audio.skipBytes(2)
                    val validBits = java.lang.Short.reverseBytes(audio.readShort()).toInt()
                    audio.skipBytes(4)
                    val subFormat = Integer.reverseBytes(audio.readInt())
                    val subGuid = ByteArray(12).also(audio::readFully)
                    // Common tail of the WAVE_FORMAT_EXTENSIBLE sub-format GUIDs
                    val pcmGuid = byteArrayOf(
                        0, 0, 16, 0, 0x80.toByte(), 0, 0, 0xaa.toByte(),
                        0, 0x38, 0x9b.toByte(), 0x71
                    )
                    if ((subFormat != 1 && subFormat != 3) || !subGuid.contentEquals(pcmGuid) ||
                        containerBits !in 1..32
                    ) return@use null
                    // Valid bits are used when they lie between 1 and the container size. For
                    // example, 24 valid bits in a 32-bit container give 24.
                    return@use validBits.takeIf { it in 1..containerBits } ?: containerBits
                }
                if ((format != 1 && format != 3) || containerBits !in 1..32) return@use null
                return@use containerBits
            }
            // Chunks are padded to an even length, so a 7-byte chunk advances by 8.
            audio.seek(chunkStart + size + (size and 1))
        }
        null
    }
}.getOrNull()
