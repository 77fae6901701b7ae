package com.ixvavex.android

import java.net.InetAddress
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

// The HTTP client all WebDAV requests share; host names resolve through webDavDns.
internal val defaultWebDavHttp: OkHttpClient = OkHttpClient.Builder()
    .dns(webDavDns)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

// Watches interruptible range reads and cancels the call of an interrupted thread.
internal val webDavInterrupts: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { Thread(it, "webdav-interrupts").apply { isDaemon = true } }

// "Content-Range: bytes start-end/size" of a 206 answer.
internal val contentRange = Regex("""bytes (\d+)-(\d+)/(\d+)""")

// A client for a saved server; a connection IP, when given, replaces the address of its host.
internal fun client(profile: SavedWebDav): WebDavClient {
    val host = URI(profile.url.trim()).host
    val http = if (profile.connectionIp.isBlank()) defaultWebDavHttp else defaultWebDavHttp.newBuilder().dns { name ->
        if (name == host) listOf(InetAddress.getByName(profile.connectionIp)) else webDavDns.lookup(name)
    }.build()
    return WebDavClient(profile.url.trim(), profile.user, profile.password, http)
}
