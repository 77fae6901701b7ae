// Stand-in for MusicBrainz's release-group search and the Cover Art Archive, which no machine here
// reaches: an HTTP server on 127.0.0.1 that answers both from a folder of images named
// "<album title> - <artist>.<ext>". A search matches each clause of the query (releasegroup:,
// artist:, joined by AND, alternatives by OR) against those names; /release-group/<id>/front-500
// serves the image of that id.
package com.ixvavex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CoverServer(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private class Group(val id: String, val title: String, val artist: String, val image: File)

    private fun groups() = folder.listFiles().orEmpty().filter { " - " in it.nameWithoutExtension }.sortedBy { it.name }.map {
        Group(UUID.nameUUIDFromBytes(it.name.toByteArray()).toString(), it.nameWithoutExtension.substringBeforeLast(" - "),
            it.nameWithoutExtension.substringAfterLast(" - "), it)
    }

    private fun matches(group: Group, query: String): Boolean =
        Regex("""\(([^()]*)\)|\w+:"(?:[^"\\]|\\.)*"""").findAll(query).all { clause ->
            Regex("""(\w+):"((?:[^"\\]|\\.)*)"""").findAll(clause.value).any { alternative ->
                val phrase = alternative.groupValues[2].replace("\\\"", "\"").replace("\\\\", "\\")
                when (alternative.groupValues[1]) {
                    "releasegroup" -> group.title.contains(phrase, ignoreCase = true)
                    "artist" -> group.artist.contains(phrase, ignoreCase = true)
                    else -> false
                }
            }
        }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    init {
        server.createContext("/ws/2/release-group/") { exchange ->
            val parameters = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val found = groups().filter { matches(it, parameters["query"].orEmpty()) }.take(parameters["limit"]?.toIntOrNull() ?: 25)
            val json = JSONObject().put("release-groups", JSONArray(found.map { group ->
                JSONObject().put("id", group.id).put("title", group.title).put("score", 100)
                    .put("artist-credit", JSONArray().put(JSONObject().put("name", group.artist).put("joinphrase", "")))
            }))
            send(exchange, 200, json.toString().toByteArray())
        }
        server.createContext("/release-group/") { exchange ->
            val id = exchange.requestURI.path.removePrefix("/release-group/").substringBefore('/')
            val group = groups().firstOrNull { it.id == id }
            if (group == null) send(exchange, 404, ByteArray(0)) else send(exchange, 200, group.image.readBytes())
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
