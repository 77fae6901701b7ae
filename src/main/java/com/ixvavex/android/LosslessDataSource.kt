/*
 * Decides per request whether playback reads go through a DtsWaveDataSource wrapper or through a
 * native decoder fed from the upstream source. open maps the file extension to a numeric type,
 * opens an Input on the upstream and passes it to LosslessNative.open, which fills a result array.
 * On success, read pulls decoded bytes from the native handle at a tracked offset until remaining
 * reaches zero. A nonzero instance is what selects the native path in read, and close releases
 * that handle before closing whichever source was used.
 */
package com.ixvavex.android

import android.media.MediaCodecList
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.EOFException
import java.io.IOException
import kotlin.collections.ArrayDeque

class LosslessDataSource(
    private val upstream: DataSource
) : DataSource {
    /**
     * Fallback used for type 0, for a uri remembered in nativePlaybackUri, and when the native
     * side returns 1 for m4a or wav.
     */
    private val original = DtsWaveDataSource(upstream)
    private var input: Input? = null
    /**
     * Native decoder handle; 0 means none is open, so read and close go through original.
     */
    private var instance = 0L
    private var uri: Uri? = null
    /**
     * close never clears this, so a uri that fell back once skips the native attempt on every
     * later open.
     */
    private var nativePlaybackUri: Uri? = null
    /**
     * Absolute position in the decoded stream, passed to each native read.
     */
    private var offset = 0L
    private var remaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        // Text after the last dot, lowercased, or empty if there is none; "/x/Song.DSF" gives
        // "dsf", which maps to type 5.
        val extension = dataSpec.uri.path.orEmpty().substringAfterLast('.', "").lowercase()
        val type = when (extension) {
            "dff" -> 6
            "dsf" -> 5
            "ape" -> 2
            "wv" -> 3
            "aiff", "aif", "aifc" -> 1
            "iso" -> 7
            "dop" -> 8
            "wav" -> 8
            "alac" -> 4
            "m4a" -> if (nativeAlac) 0 else 4
            else -> 0
        }
        if (type == 0 || nativePlaybackUri == dataSpec.uri) return original.open(dataSpec)
        uri = dataSpec.uri
        // Range caching starts on for dsf, dff and iso.
        val localInput = Input(upstream, dataSpec, type in 5..7)
        input = localInput
        return try {
            val opened = localInput.open()
            val values = LongArray(7)
            val handle = LosslessNative.open(type, opened, localInput, values)
            when {
                // The native decoder declined an m4a/wav stream; play it through the regular path instead.
                handle == 1 && (extension == "m4a" || extension == "wav") -> {
                    localInput.close()
                    input = null
                    uri = null
                    nativePlaybackUri = dataSpec.uri
                    original.open(dataSpec)
                }
                handle == -50001 -> throw IOException("WavPack 混合编码曲目需要校正文件")
                handle == 0 -> {
                    // wav and dop switch caching on only after the native open succeeds.
                    if (type == 8) localInput.cacheRanges = true
                    // values[5] holds the native decoder handle, values[0] the decoded stream length.
                    instance = values[5]
                    // With a decoded length of 1000, position 400 and a spec length of 100,
                    // remaining is 100; position 1200 throws.
                    if (dataSpec.position > values[0]) throw EOFException("播放位置超出音频长度")
                    offset = dataSpec.position
                    remaining = values[0] - offset
                    if (dataSpec.length >= 0) remaining = minOf(remaining, dataSpec.length)
                    remaining
                }
                else -> throw localInput.readError ?: IOException("无法读取 $extension 音频 ($handle)")
            }
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (instance == 0L) return original.read(buffer, offset, length)
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // The request is capped by remaining, so the toInt conversion cannot overflow.
        val count = LosslessNative.read(instance, this.offset, buffer, offset, minOf(remaining, length.toLong()).toInt())
        // A zero or negative count is a failure; an IOException saved by Input takes priority.
        if (count <= 0) throw input?.readError ?: IOException("高清音频解码失败 ($count)")
        this.offset += count
        remaining -= count
        return count
    }

    /**
     * uri is null while the fallback path is in use.
     */
    override fun getUri(): Uri? = uri ?: original.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun close() {
        val localInput = input
        input = null
        uri = null
        if (instance != 0L) LosslessNative.close(instance)
        instance = 0L
        // Closing Input closes upstream, so only one of the two is closed.
        if (localInput != null) localInput.close() else original.close()
    }

    class Input(
        private val upstream: DataSource,
        private val spec: DataSpec,
        var cacheRanges: Boolean
    ) {
        private data class Window(val offset: Long, val bytes: ByteArray)
        private val windows = ArrayDeque<Window>()
        /**
         * Stays LENGTH_UNSET when upstream reports no length, which disables windowed reads.
         */
        private var size = C.LENGTH_UNSET.toLong()
        /**
         * Tracks where upstream will read next, so sequential reads avoid a reopen.
         */
        private var position = 0L
        var readError: IOException? = null
            private set

        private fun at(offset: Long) = spec.buildUpon().setPosition(offset).setLength(C.LENGTH_UNSET.toLong()).build()

        fun open(): Long {
            size = upstream.open(at(0))
            return size
        }

        /**
         * A seek is done by reopening upstream at the offset; an end-of-input result is returned
         * as 0.
         */
        private fun readFrom(offset: Long, buffer: ByteArray, bufferOffset: Int, length: Int): Int {
            if (offset != position) {
                upstream.close()
                upstream.open(at(offset))
                position = offset
            }
            val count = upstream.read(buffer, bufferOffset, length)
            if (count > 0) position += count
            return count.coerceAtLeast(0)
        }

        // Serves reads from the two most recently used aligned windows of the upstream data.
        private fun readWindow(offset: Long, buffer: ByteArray): Int {
            // Offset 300000 gives start 262144 and copyOffset 37856.
            val start = offset - offset % WINDOW_SIZE
            val window = windows.firstOrNull { it.offset == start } ?: run {
                // The final window is shorter, sized to size minus start.
                val bytes = ByteArray(minOf(WINDOW_SIZE, size - start).toInt())
                var loaded = 0
                while (loaded < bytes.size) {
                    val count = readFrom(start + loaded, bytes, loaded, bytes.size - loaded)
                    if (count == 0) break
                    loaded += count
                }
                Window(start, if (loaded == bytes.size) bytes else bytes.copyOf(loaded))
                    .also {
                        // New windows go to the front and the oldest added is dropped beyond two;
                        // hits do not reorder.
                        windows.addFirst(it)
                        if (windows.size > 2) windows.removeLast()
                    }
            }
            val copyOffset = (offset - start).toInt()
            // May return less than the buffer even when more data lies past this window.
            val count = minOf(buffer.size, window.bytes.size - copyOffset).coerceAtLeast(0)
            if (count > 0) window.bytes.copyInto(buffer, endIndex = copyOffset + count, startIndex = copyOffset)
            return count
        }

        fun readAt(offset: Long, buffer: ByteArray): Int {
            return try {
                // With caching, offsets at or past size return 0 without touching upstream.
                if (cacheRanges && size >= 0 && offset >= size) 0 else if (cacheRanges && size >= 0) readWindow(offset, buffer) else readFrom(offset, buffer, 0, buffer.size)
            } catch (error: IOException) {
                // The error is kept for read or open to rethrow, and -1 signals it.
                readError = error
                -1
            }
        }

        fun close() = upstream.close()
    }

    private companion object {
        /**
         * Windows are 256 KiB and aligned to multiples of that size.
         */
        private const val WINDOW_SIZE = 256 * 1024L
        /**
         * Computed once per process; any exception from the codec query counts as no ALAC decoder.
         */
        private val nativeAlac by lazy {
            runCatching {
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                    !info.isEncoder && info.supportedTypes.any { it.equals("audio/alac", true) }
                }
            }.getOrDefault(false)
        }
    }
}
