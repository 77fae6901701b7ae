/*
 * Describes a discovered NAS service by its DNS-SD type and derives a WebDAV URL for every type
 * except SMB.
 */
package com.ixvavex.android

import java.net.URI

data class DiscoveredNas(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val type: String,
    val path: String?,
    val share: String?,
) {
    val smb: Boolean get() = type == "_smb._tcp"

    val url: String? get() = if (smb) null else {
        val scheme = if (type == "_webdavs._tcp") "https" else "http"
        val suggested = path?.takeIf { it.startsWith('/') } ?: "/"
        URI(scheme, null, host, port, suggested, null, null).toASCIIString()
    }
}
