/*
 * Serves .wav URIs that hold DTS frames as a PCM stream: first a header built by the native
 * library, then frames decoded on demand. open probes a prefix of the file to fill format. read
 * then decodes windows of up to 32 frames, pulling compressed bytes through readCompressed, which
 * reuses the last compressed window and the upstream read position. Non-.wav URIs and files that
 * probe as non-DTS are passed through to upstream. Detection state is kept across close.
 */
package com.ixvavex.android

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import java.io.EOFException
import java.io.IOException

/** DTS-in-WAV 数据源；DTS 帧用 native 解码为 PCM。 */
@UnstableApi class DtsWaveDataSource(private val upstream: DataSource): DataSource {
    /**
     * position is the offset in the output stream; window holds output bytes starting at
     * windowStart, which are the header, decoded PCM, or for non-DTS files the probed prefix.
     */
    private var spec: DataSpec? = null; private var detectedUri: Uri? = null; private var position = 0L; private var windowStart = 0L
    /**
     * remaining is -1 when unbounded; compressedWindow caches the last compressed bytes read,
     * starting at file offset compressedStart.
     */
    private var remaining = -1L; private var window = ByteArray(0); private var compressedStart = 0L; private var compressedWindow = ByteArray(0)
    /** 已打开 upstream 的当前读取位置；null 表示尚未读取。 */
    private var sourcePosition: Long? = null; private var dts = false; private val format = IntArray(5)
    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec; position = dataSpec.position; remaining = dataSpec.length; window = ByteArray(0)
        val wav = dataSpec.uri.path.orEmpty().endsWith(".wav", true)
        if (!wav) { dts = false; detectedUri = null; return upstream.open(dataSpec) }
        /** 非整段首次打开时，另开一段只读前缀的连接做探测。 */
        if (detectedUri == dataSpec.uri || dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
            // The probe connection is closed even when detect throws.
            if (detectedUri != dataSpec.uri) { upstream.open(range(dataSpec, 0, PROBE_BYTES)); try { detect(dataSpec.uri, readUpTo(PROBE_BYTES)) } finally { upstream.close() } }
            return if (dts) {
                // end is the output length; for example format[2] = 100 and format[3] = 512 give
                // 100 * 3072 bytes, so end = HEADER + 307200.
                val end = HEADER + format[2].toLong() * format[3] * 6L; if (position > end) throw EOFException("DTS WAV playback offset beyond end")
                remaining = minOf(end - position, remaining.takeIf { it >= 0L } ?: Long.MAX_VALUE); window = DtsWaveNative.header(format); windowStart = 0
                remaining
            } else upstream.open(dataSpec)
        }
        // On a first whole-file open, the same connection supplies the probe prefix, capped at the
        // file length when it is known.
        val opened = upstream.open(dataSpec); val fileLength = opened.takeIf { it >= 0L }; val prefix = readUpTo(minOf(fileLength ?: PROBE_BYTES.toLong(), PROBE_BYTES.toLong()).toInt())
        detect(dataSpec.uri, prefix)
        // A non-DTS file replays the prefix from window, and read then continues from upstream,
        // which already sits just past it.
        if (!dts) { remaining = opened; window = prefix; windowStart = 0L; return opened }
        // For DTS the prefix becomes the compressed cache at offset 0, and sourcePosition records
        // where upstream stands, so the next readCompressed can continue on this connection.
        compressedWindow = prefix; compressedStart = 0L; sourcePosition = prefix.size.toLong()
        val end = HEADER + format[2].toLong() * format[3] * 6L; if (position > end) throw EOFException("DTS WAV playback offset beyond end")
        return minOf(
            end - position, remaining.takeIf { it >= 0L } ?: Long.MAX_VALUE,
        ).also { remaining = it; window = DtsWaveNative.header(format); windowStart = 0L }
    }
    /**
     * A negative result rejects the file, zero marks it non-DTS, and a positive result marks it
     * DTS.
     */
    private fun detect(uri: Uri, prefix: ByteArray) { val r = DtsWaveNative.probe(prefix, prefix.size, format); if (r < 0) throw IOException("不支持此 DTS WAV 的帧结构"); dts = r > 0; detectedUri = uri }
    private fun range(spec: DataSpec, position: Long, length: Int) = spec.buildUpon().setPosition(position).setLength(length.toLong()).build()
    /**
     * Loops until length bytes or end of input; 1000 requested from a 600-byte source returns a
     * 600-byte copy.
     */
    private fun readUpTo(length: Int): ByteArray { val out = ByteArray(length); var off = 0; while (off < length) { val n = upstream.read(out, off, length - off); if (n == C.RESULT_END_OF_INPUT) break; off += n }; return if (off == length) out else out.copyOf(off) }
    private fun decodeWindow() {
        // format[1] acts as compressed bytes per frame and format[3] * 6 as decoded bytes per
        // frame. Up to two earlier frames are decoded as preroll and not output. For example,
        // index 5 reads 34 compressed frames starting at frame 3, and the window starts at HEADER
        // + 5 * frame.
        val frame = format[3] * 6; val index = ((position - HEADER) / frame).toInt(); val preroll = minOf(2, index); val frames = minOf(32, format[2] - index)
        val start = format[0].toLong() + (index - preroll).toLong() * format[1]; val compressed = readCompressed(start, (preroll + frames) * format[1])
        val out = ByteArray(frames * frame)
        if (DtsWaveNative.decode(format, compressed, preroll + frames, preroll, out) != 0) throw IOException("DTS WAV 解码失败")
        window = out; windowStart = HEADER + index.toLong() * frame
    }

    private fun readCompressed(start: Long, length: Int): ByteArray {
        val windowEnd = compressedStart + compressedWindow.size
        val out = ByteArray(length)
        /** 先复用与上一压缩窗重叠的字节，避免重复打开 upstream。 */
        var copied = 0
        // Example: a cached window at 1000 holding 500 bytes and a request for 400 bytes at 1200
        // copy 300 bytes, so only 100 bytes are read from offset 1500.
        if (compressedStart <= start && start < windowEnd) {
            val overlap = (start - compressedStart).toInt()
            copied = minOf(length, compressedWindow.size - overlap)
            compressedWindow.copyInto(out, 0, overlap, overlap + copied)
        }
        if (copied == length) return out
        val remote = start + copied
        // Reopens with unbounded length only when upstream is not already at the needed offset, so
        // consecutive windows share one connection.
        if (sourcePosition != remote) {
            upstream.close()
            upstream.open(checkNotNull(spec).buildUpon().setPosition(remote).setLength(C.LENGTH_UNSET.toLong()).build())
        }
        val data = readUpTo(length - copied); sourcePosition = remote + data.size
        if (data.size != length - copied) throw EOFException("DTS WAV frame truncated")
        data.copyInto(out, copied)
        /** 缓存本次读取的压缩窗，供下一次复用。 */
        compressedWindow = out; compressedStart = start
        return out
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // Decoding happens only after position passes the current window, so the header window is
        // served first.
        if (dts && position >= windowStart + window.size) decodeWindow()
        val n = minOf(length.toLong(), remaining.takeIf { it >= 0L } ?: Long.MAX_VALUE).toInt(); val read = if (windowStart <= position && position < windowStart + window.size) { val o = (position - windowStart).toInt(); minOf(n, window.size - o).also { window.copyInto(buffer, offset, o, o + it) } } else upstream.read(buffer, offset, n)
        if (read > 0) { position += read; if (remaining >= 0) remaining -= read }
        return read
    }
    override fun getUri(): Uri? = spec?.uri
    override fun getResponseHeaders(): MutableMap<String, MutableList<String>> = upstream.responseHeaders
    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)
    /**
     * detectedUri, dts and format are not cleared, so reopening the same URI skips the probe.
     */
    override fun close() { spec = null; window = ByteArray(0); compressedWindow = ByteArray(0); sourcePosition = null; upstream.close() }
    private companion object { const val HEADER = 44; const val PROBE_BYTES = 147456 }
}
