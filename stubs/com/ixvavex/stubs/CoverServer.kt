// Stand-in for MusicBrainz's release-group and recording search and the Cover Art Archive, which no
// machine here reaches: an HTTP server on 127.0.0.1 that answers from a folder of images named
// "<album title> - <artist>.<ext>", each with an optional "<same name>.txt" of its recordings, one
// "<title>|<length in ms>" a line. A search matches each clause of the query (releasegroup:,
// recording:, artist:, release:, dur:[a TO b], joined by AND, alternatives by OR) against those;
// /release-group/<id>/front-500 serves the image of that id.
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

    private class Group(val id: String, val title: String, val artist: String, val image: File) {
        val recordings get() = File(image.parentFile, image.nameWithoutExtension + ".txt").takeIf(File::isFile)?.readLines()
            ?.filter { '|' in it }?.map { it.substringBefore('|') to it.substringAfter('|').toLong() }.orEmpty()
    }

    private fun groups() = folder.listFiles().orEmpty().filter { " - " in it.nameWithoutExtension && it.extension != "txt" }.sortedBy { it.name }.map {
        Group(UUID.nameUUIDFromBytes(it.name.toByteArray()).toString(), it.nameWithoutExtension.substringBeforeLast(" - "),
            it.nameWithoutExtension.substringAfterLast(" - "), it)
    }

    private fun matches(group: Group, query: String, recording: Pair<String, Long>? = null): Boolean =
        Regex("""\(([^()]*)\)|\w+:"(?:[^"\\]|\\.)*"|dur:\[\d+ TO \d+]""").findAll(query).all { clause ->
            Regex("""(\w+):"((?:[^"\\]|\\.)*)"|dur:\[(\d+) TO (\d+)]""").findAll(clause.value).any { alternative ->
                val phrase = alternative.groupValues[2].replace("\\\"", "\"").replace("\\\\", "\\")
                when (alternative.groupValues[1]) {
                    "releasegroup", "release" -> group.title.contains(phrase, ignoreCase = true)
                    "artist" -> group.artist.contains(phrase, ignoreCase = true)
                    "recording" -> recording?.first?.contains(phrase, ignoreCase = true) == true
                    else -> recording != null && recording.second in alternative.groupValues[3].toLong()..alternative.groupValues[4].toLong()
                }
            }
        }

    private fun parameters(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun credit(artist: String) = JSONArray().put(JSONObject().put("name", artist).put("joinphrase", ""))

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    init {
        server.createContext("/ws/2/release-group/") { exchange ->
            val parameters = parameters(exchange)
            val found = groups().filter { matches(it, parameters["query"].orEmpty()) }.take(parameters["limit"]?.toIntOrNull() ?: 25)
            val json = JSONObject().put("release-groups", JSONArray(found.map { group ->
                JSONObject().put("id", group.id).put("title", group.title).put("score", 100)
                    .put("artist-credit", credit(group.artist))
            }))
            send(exchange, 200, json.toString().toByteArray())
        }
        server.createContext("/ws/2/recording/") { exchange ->
            val query = parameters(exchange)["query"].orEmpty()
            val found = groups().flatMap { group -> group.recordings.filter { matches(group, query, it) }.map { group to it } }
            val json = JSONObject().put("count", found.size).put("recordings", JSONArray(found.map { (group, recording) ->
                JSONObject().put("title", recording.first).put("length", recording.second).put("artist-credit", credit(group.artist))
                    .put("releases", JSONArray().put(JSONObject().put("title", group.title).put("release-group", JSONObject().put("id", group.id))))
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
