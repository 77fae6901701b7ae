// Stand-in for the LRCLIB lyrics service, which no machine here reaches: an HTTP server on
// 127.0.0.1 that answers GET /api/search from a folder of .lrc files. Each file's [ti:], [ar:],
// [al:] and [length:m:ss] tags describe it; a search matches them as the service's search does.
package com.ixvavex.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class LyricsServer(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/search") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = JSONArray(search(query).map(::json)).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private class Entry(val id: Int, val tags: Map<String, String>, val synced: String)

    private fun entries() = folder.listFiles { file -> file.extension == "lrc" }.orEmpty().sortedBy { it.name }
        .mapIndexed { index, file ->
            val text = file.readText()
            val tags = Regex("""(?m)^\[(ti|ar|al|length):(.*)]$""").findAll(text).associate { it.groupValues[1] to it.groupValues[2].trim() }
            Entry(index + 1, tags, text)
        }

    private fun fold(text: String?) = text.orEmpty().lowercase().replace(Regex("\\s+"), " ").trim()

    // q: every word is in the title, artist or album; track_name and artist_name: each is part of its field.
    private fun search(query: Map<String, String>): List<Entry> = entries().filter { entry ->
        val q = query["q"]
        if (q != null) {
            val fields = fold(listOf("ti", "ar", "al").joinToString(" ") { entry.tags[it].orEmpty() })
            fold(q).split(' ').all { it in fields }
        } else {
            val title = query["track_name"] ?: return@filter false
            fold(title) in fold(entry.tags["ti"]) && (query["artist_name"]?.let { fold(it) in fold(entry.tags["ar"]) } ?: true)
        }
    }

    private fun json(entry: Entry): JSONObject {
        val seconds = entry.tags["length"]?.split(':')?.let { (m, s) -> m.toInt() * 60 + s.toDouble() }
        return JSONObject().put("id", entry.id).put("trackName", entry.tags["ti"]).put("artistName", entry.tags["ar"])
            .put("albumName", entry.tags["al"]).put("duration", seconds ?: JSONObject.NULL).put("instrumental", false)
            .put("syncedLyrics", entry.synced)
    }

    override fun close() = server.stop(0)
}
