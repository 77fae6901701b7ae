/*
 * Checks LosslessDataSource, wrapped around a FileDataSource, against the ffmpeg command-line
 * tool, which has to be on the PATH. play drains everything the source yields for a file. A plain
 * WAV must come through byte for byte, WavPack and AIFF must come out as a WAV whose body equals
 * ffmpeg's s16le decode, and DTS frames stored in a WAV must decode to six-channel PCM.
 */
package com.ixvavex.android

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeTest {
    private val dir = Files.createTempDirectory("native").toFile()

    private fun ffmpeg(vararg args: String): ByteArray {
        // Runs ffmpeg with only errors printed and overwriting allowed, and returns its stdout.
        // Stdout is read before waitFor, so a full pipe cannot stall the process, and a nonzero
        // exit fails the test with the arguments in the message.
        val process = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        return process.inputStream.readBytes().also { check(process.waitFor() == 0) { "ffmpeg ${args.toList()}" } }
    }

    // Everything the app's data source chain gives for a file.
    private fun play(file: File): ByteArray {
        val source = LosslessDataSource(FileDataSource())
        source.open(DataSpec(Uri.fromFile(file)))
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(10_000)
        while (true) {
            val count = source.read(buffer, 0, buffer.size)
            // A negative count marks the end of input.
            if (count < 0) break
            out.write(buffer, 0, count)
        }
        source.close()
        return out.toByteArray()
    }

    private fun tone(channels: Int = 2) = File(dir, "tone$channels.wav").apply {
        // Writes one second of a 440 Hz sine at 44.1 kHz as 16-bit PCM with the given number of
        // channels.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1:sample_rate=44100", "-ac", "$channels", "-c:a", "pcm_s16le", path)
    }

    @Test
    fun plainWavPassesThroughUnchanged() {
        val wav = tone()
        assertArrayEquals(wav.readBytes(), play(wav))
    }

    @Test
    fun wavPackAndAiffDecodeToFfmpegsPcm() {
        val source = tone()
        for (name in listOf("tone.wv", "tone.aiff")) {
            val file = File(dir, name).apply { ffmpeg("-i", source.path, path) }
            val decoded = play(file)
            val expected = ffmpeg("-i", file.path, "-f", "s16le", "-")
            // The decoded stream begins with a RIFF header, whose 44 bytes are skipped before the
            // PCM is compared.
            assertEquals("RIFF", String(decoded, 0, 4))
            assertArrayEquals(name, expected, decoded.copyOfRange(44, decoded.size))
        }
    }

    @Test
    fun dtsFramesInAWavDecodeToSixChannels() {
        val dts = ffmpeg("-i", tone(6).path, "-c:a", "dca", "-strict", "-2", "-f", "dts", "-")
        // The 44-byte header declares stereo 16-bit PCM at 44100 Hz (byte rate 176 400, block
        // align 4) with a RIFF size of 36 + the data size, but the data is a DTS bitstream.
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + dts.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(44100).putInt(44100 * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(dts.size).array()
        val file = File(dir, "dts.wav").apply { writeBytes(header + dts) }
        val decoded = play(file)
        // Byte 22 holds the low byte of the channel count.
        assertEquals(6, decoded[22].toInt())
        // Bytes 40 to 43 hold the data size, which must cover everything after the header.
        assertEquals(decoded.size - 44, java.nio.ByteBuffer.wrap(decoded, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int)
        // About one second of 16-bit 5.1 audio, and not silence.
        assertTrue(decoded.size in 44100 * 12 - 20_000..44100 * 12 + 40_000)
        assertTrue(decoded.copyOfRange(44, decoded.size).any { it.toInt() != 0 })
    }
}
