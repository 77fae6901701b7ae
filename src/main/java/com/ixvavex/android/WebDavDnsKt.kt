/*
 * Supplies the DNS used for WebDAV connections: the system resolver, topped up with IPv6 addresses
 * queried directly over TCP from the active network's DNS servers. webDavConnectivity must be
 * assigned before this direct path can run. Until then, and whenever the network uses private DNS
 * or lacks an IPv6 default route, only system results are used. queryWebDavIpv6 sends one AAAA
 * query framed with a two-byte length and accepts the reply only if it matches the query.
 */
@file:JvmName("WebDavDnsKt")

package com.ixvavex.android

import android.net.ConnectivityManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import okhttp3.Dns
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * Volatile so a value set on one thread is seen by lookups running on other threads.
 */
@JvmField @Volatile internal var webDavConnectivity: ConnectivityManager? = null

val webDavDns: Dns = WebDavIpv6Dns(Dns.SYSTEM) { host ->
        val connectivity = webDavConnectivity ?: return@WebDavIpv6Dns emptyList()
        val network = connectivity.activeNetwork ?: return@WebDavIpv6Dns emptyList()
        val properties = connectivity.getLinkProperties(network) ?: return@WebDavIpv6Dns emptyList()
        // The direct query is skipped when private DNS is active or a private DNS server name is
        // set.
        if (properties.isPrivateDnsActive || properties.privateDnsServerName != null) {
            return@WebDavIpv6Dns emptyList()
        }
        // Continues only if some default route has an IPv6 destination.
        properties.routes.any { route ->
            route.isDefaultRoute && route.destination.address is Inet6Address
        } || return@WebDavIpv6Dns emptyList()
        // Tries at most the first two servers; an IO failure moves on to the next one, and the
        // first non-empty answer is returned.
        for (server in properties.dnsServers.take(2)) {
            if (Thread.currentThread().isInterrupted) break
            val addresses = try {
                val resolver = InetSocketAddress(server, 53)
                // The network's socket factory creates sockets bound to that network.
                val socketFactory = network.socketFactory
                queryWebDavIpv6(host, resolver, socketFactory::createSocket)
            } catch (_: IOException) {
                continue
            }
            if (addresses.isNotEmpty()) return@WebDavIpv6Dns addresses
        }
        return@WebDavIpv6Dns emptyList()
    }

fun queryWebDavIpv6(
    hostname: String,
    resolver: InetSocketAddress,
    openSocket: () -> Socket,
): List<InetAddress> {
    val question = Record.newRecord(Name.fromString(hostname, Name.root), Type.AAAA, DClass.IN)
    val query = Message.newQuery(question)
    val wire = query.toWire()
    return openSocket().use { socket ->
        socket.soTimeout = 900
        socket.connect(resolver, 600)
        DataOutputStream(socket.getOutputStream()).apply {
            writeShort(wire.size)
            write(wire)
            flush()
        }
        val input = DataInputStream(socket.getInputStream())
        // The reply is read using its two-byte length prefix, then parsed as a DNS message.
        val response = ByteArray(input.readUnsignedShort()).also(input::readFully).let(::Message)
        // Rejects a reply with a different ID, one not flagged as a response, a truncated reply, a
        // non-NOERROR code or a different question.
        if (
            response.header.id != query.header.id ||
            !response.header.getFlag(Flags.QR.toInt()) ||
            response.header.getFlag(Flags.TC.toInt()) ||
            response.rcode != Rcode.NOERROR ||
            response.question != question
        ) return emptyList()
        // Keeps only IN-class AAAA answers, without duplicates.
        response.normalize(query, false).getSection(Section.ANSWER)
            .filterIsInstance<AAAARecord>()
            .filter { it.dClass == DClass.IN }
            .map { it.address }
            .distinct()
    }
}
