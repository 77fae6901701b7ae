/*
 * Media3 DataSource that builds a new SMB or WebDAV delegate on each open, chosen by the URI
 * scheme, and forwards reads, the URI and close to it. Transfer listeners added earlier are
 * attached to every new delegate.
 */
package com.ixvavex.android

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

internal class RemoteDataSource(private val service: PlaybackService) : DataSource {
    private var source: DataSource? = null
    private val listeners = mutableListOf<TransferListener>()

    override fun open(dataSpec: DataSpec): Long {
        val actual = if (dataSpec.uri.scheme == "smb") SmbDataSource {
            // Only credentials whose id, or URL for WebDAV, equals the currently active NAS are
            // handed to the delegate.
            SmbCredentials(service).all().filter { it.id == ActiveNas(service).current() }
        } else WebDavDataSource {
            WebDavCredentials(service).all().filter { it.url == ActiveNas(service).current() }
        }
        listeners.forEach(actual::addTransferListener)
        source = actual
        return actual.open(dataSpec)
    }

    /**
     * Without an open delegate, reads report end of input.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int) = source?.read(buffer, offset, length) ?: C.RESULT_END_OF_INPUT

    override fun getUri(): Uri? = source?.uri

    override fun close() {
        source?.close()
        source = null
    }

    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
    }
}
