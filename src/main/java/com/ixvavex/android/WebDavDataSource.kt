/*
 * Streams a WebDAV resource to a media3 player by fetching it in successive byte-range windows,
 * not one open-ended request. open finds the saved profile whose URL prefixes the requested URI,
 * opens a first window and fixes where the span ends. read drains the current window and calls
 * nextRange for the next one when it runs out. The fields are shared across open, read, nextRange
 * and close, so open must run before read, and close clears them.
 */
package com.ixvavex.android

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

class WebDavDataSource(private val profiles: () -> List<SavedWebDav>) : BaseDataSource(true) {
    private var response: WebDavClient.OpenRange? = null
    private var client: WebDavClient? = null
    private var uri: Uri? = null
    private var offset = 0L
    private var currentSize = 0L
    /**
     * Bytes still unread in the currently open range; when this reaches zero, read requests
     * another window.
     */
    private var remainingInResponse = 0
    /**
     * Absolute exclusive end offset of the span this open serves.
     */
    private var end = 0L

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val requested = dataSpec.uri.toString()
        val profile = checkNotNull(webDavProfile(requested, profiles())) { "" }
        val davClient = client(profile)
        // A read starting at zero opens only 512 KiB so the player can probe the file quickly; a
        // start at any other position opens 2 MiB.
        val firstWindow = if (dataSpec.position == 0L) 512 * 1024 else 2 * 1024 * 1024
        // A bounded request never asks for more than it needs, e.g. length 100000 at position 0
        // requests 100000 bytes instead of 524288.
        val firstBytes =
            if (dataSpec.length > 0) minOf(firstWindow.toLong(), dataSpec.length).toInt() else firstWindow
        val openedResponse = davClient.openRange(requested, dataSpec.position, firstBytes, true)
        response = openedResponse
        remainingInResponse = openedResponse.length
        currentSize = openedResponse.size
        client = davClient
        uri = dataSpec.uri
        offset = dataSpec.position
        // With an unset length the span runs to the resource size; otherwise it is clamped to that
        // size, e.g. size 1000, position 900 and length 500 give end 1000, so open returns 100.
        end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
            currentSize
        } else {
            offset + minOf(currentSize - offset, dataSpec.length)
        }
        transferStarted(dataSpec)
        return end - offset
    }

    override fun read(target: ByteArray, targetOffset: Int, length: Int): Int {
        if (length == 0) return 0
        if (offset >= end) return C.RESULT_END_OF_INPUT

        // Reads no more than what is left in the open range and in the requested span.
        fun readResponse(range: WebDavClient.OpenRange): Int {
            val requested = minOf(length.toLong(), minOf(remainingInResponse.toLong(), end - offset)).toInt()
            val read = range.stream.read(target, targetOffset, requested)
            if (read < 0) throw EOFException("")
            return read
        }

        val read = try {
            val currentResponse =
                response?.takeIf { remainingInResponse > 0 } ?: nextRange(2 * 1024 * 1024)
            readResponse(currentResponse)
        } catch (error: IOException) {
            // Cancellation, thread interruption and interruptions other than timeouts are
            // rethrown. Other IO errors, timeouts included, get one retry with a smaller 512 KiB
            // window from the same offset.
            if (response?.cancelled == true ||
                Thread.currentThread().isInterrupted ||
                (error is InterruptedIOException && error !is SocketTimeoutException)
            ) throw error
            readResponse(nextRange(512 * 1024))
        }
        offset += read.toLong()
        remainingInResponse -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        try {
            response?.close()
        } finally {
            response = null
            remainingInResponse = 0
            // transferEnded is reported only when open got far enough to set client, which it does
            // just before transferStarted.
            if (client != null) transferEnded()
            client = null
            uri = null
        }
    }

    private fun nextRange(window: Int): WebDavClient.OpenRange {
        response?.close()
        response = null
        remainingInResponse = 0
        val activeClient = client ?: throw IOException("数据源已关闭")
        // The window is clamped to the bytes left in the span, so a request never reaches past
        // end.
        val next = activeClient.openRange(uri.toString(), offset, minOf(window.toLong(), end - offset).toInt(), true)
        // A different total size means the resource no longer matches what open measured, so the
        // range is closed and an error raised instead of mixing content.
        if (next.size != currentSize) {
            next.close()
            throw IOException("")
        }
        response = next
        remainingInResponse = next.length
        return next
    }

    class Factory(private val profiles: () -> List<SavedWebDav>) : DataSource.Factory {
        override fun createDataSource(): DataSource = WebDavDataSource(profiles)
    }
}
