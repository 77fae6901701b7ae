/*
 * Wraps a system resolver and, for hostnames it answered without any IPv6 address, adds addresses
 * from a direct lookup.
 */
package com.ixvavex.android

import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

class WebDavIpv6Dns(
    private val system: Dns,
    private val overTcp: (String) -> List<InetAddress>,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // The system failure is kept so it can still be thrown when no other source yields
        // addresses.
        var delegateFailure: UnknownHostException? = null
        val fromDelegate = try {
            system.lookup(hostname)
        } catch (failure: UnknownHostException) {
            delegateFailure = failure
            emptyList()
        }
        val host = hostname.trimEnd('.')
        // Single-label names, .local names, names without letters and names containing a colon
        // skip the direct lookup.
        if (host.indexOf('.') < 0 || host.endsWith(".local", ignoreCase = true) || !host.any { it.isLetter() } || host.indexOf(':') >= 0) {
            delegateFailure?.let { throw it }
            return fromDelegate
        }
        if (fromDelegate.any { it is Inet6Address } || Thread.currentThread().isInterrupted) {
            delegateFailure?.let { throw it }
            return fromDelegate
        }
        val direct = overTcp(hostname)
        // Direct results come first, then system results, with duplicates removed. If the system
        // lookup threw and the direct lookup finds nothing, the system error is rethrown.
        return if (direct.isNotEmpty()) (direct + fromDelegate).distinct() else delegateFailure?.let { throw it } ?: fromDelegate
    }
}
