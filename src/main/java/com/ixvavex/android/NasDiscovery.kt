/*
 * Discovers WebDAV, secure WebDAV and SMB services on the local network through Android's service
 * discovery, resolves each one to an address and port, and reports the resulting list through
 * publish. start registers one discovery listener per service type. Found services are queued and
 * resolved one at a time by resolveNext, whose completion posts to the main thread and then starts
 * the next resolve. stop clears all state and sets running to false, so callbacks that arrive late
 * are dropped by their running checks.
 */
package com.ixvavex.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale

class NasDiscovery(
    context: Context,
    private val publish: (List<DiscoveredNas>) -> Unit,
    private val failed: () -> Unit
) {
    private val manager: NsdManager? = context.getSystemService(NsdManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<NsdManager.DiscoveryListener>()
    /**
     * Resolved entries keyed by "type|serviceName"; their values are what publish receives.
     */
    private val found = LinkedHashMap<String, DiscoveredNas>()
    /**
     * Services currently seen, resolved or not, under the same key; the first info stored for a
     * key is the one that gets resolved.
     */
    private val visible = LinkedHashMap<String, NsdServiceInfo>()
    /**
     * Keys waiting to be resolved, in the order they were found.
     */
    private val pending = ArrayDeque<String>()
    private var resolving = false
    private var running = false

    fun start() {
        if (running) return
        running = true
        listOf("_webdav._tcp", "_webdavs._tcp", "_smb._tcp").forEach { type ->
            lateinit var listener: NsdManager.DiscoveryListener
            listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    // A failure is reported only while discovery is still running, so a callback
                    // that arrives after stop is ignored.
                    main.post { if (running) failed() }
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onServiceFound(info: NsdServiceInfo) {
                    main.post {
                        // Once 64 services are visible, new finds are dropped until some are lost.
                        if (!running || visible.size >= MaxServices) return@post
                        val key = "${type}|${info.serviceName}"
                        // A repeated find of the same type and name keeps the first info and does
                        // not queue a second resolve.
                        if (visible.putIfAbsent(key, info) == null) {
                            pending.add(key)
                            resolveNext()
                        }
                    }
                }
                override fun onServiceLost(info: NsdServiceInfo) {
                    main.post {
                        if (!running) return@post
                        val key = "${type}|${info.serviceName}"
                        visible.remove(key)
                        found.remove(key)
                        publish(found.values.toList())
                    }
                }
            }
            // Only listeners whose discovery started are kept for stop; a missing NsdManager or a
            // throwing call reports failed instead.
            runCatching { manager!!.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onSuccess { listeners += listener }
                .onFailure { failed() }
        }
    }

    fun stop() {
        running = false
        listeners.forEach { runCatching { manager!!.stopServiceDiscovery(it) } }
        listeners.clear()
        pending.clear()
        visible.clear()
        found.clear()
    }

    // Resolves queued services one at a time; each completion triggers the next.
    @Suppress("DEPRECATION")
    private fun resolveNext() {
        if (!running || resolving) return
        while (pending.isNotEmpty()) {
            val key = pending.removeFirst()
            // A key removed by onServiceLost before its turn is skipped.
            val item = visible[key] ?: continue
            resolving = true
            lateinit var listener: NsdManager.ResolveListener
            fun complete(info: NsdServiceInfo?) = main.post {
                resolving = false
                if (!running) return@post
                // The result is kept only if that same info object is still visible, so a service
                // lost or found again during the resolve is not stored.
                if (info != null && visible[key] == item) {
                    // On API 34 and later, hostAddresses may list several addresses, with host as
                    // the fallback; older versions use host only.
                    val addresses = if (Build.VERSION.SDK_INT >= 34) {
                        info.hostAddresses.ifEmpty { listOfNotNull(info.host) }
                    } else listOfNotNull(info.host)
                    val address = numericAddress(addresses)
                    if (address != null && info.port in 1..65535) {
                        // A share value that contains a slash or a backslash is dropped.
                        val share = info.attribute("share")?.takeIf { '/' !in it && '\\' !in it }
                        found[key] = DiscoveredNas(
                            key,
                            info.serviceName,
                            address,
                            info.port,
                            key.substringBefore('|'),
                            info.attribute("path"),
                            share
                        )
                        publish(found.values.sortedBy { it.name.lowercase(Locale.ROOT) })
                    }
                }
                // Runs for every outcome, including failure and a discarded result, so the queue
                // keeps moving.
                resolveNext()
            }
            listener = object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    complete(null)
                }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    complete(info)
                }
            }
            runCatching { manager!!.resolveService(item, listener) }
                .onFailure { complete(null) }
            // Returns after starting one resolve; the loop only repeats for skipped keys.
            return
        }
    }

    private fun NsdServiceInfo.attribute(name: String): String? =
        attributes.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.decodeToString()

    companion object { private const val MaxServices = 64 }
}

fun numericAddress(addresses: List<InetAddress>): String? =
    (addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull())?.hostAddress
