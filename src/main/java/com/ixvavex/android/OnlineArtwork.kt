/*
 * Looks up album art online by searching release groups on MusicBrainz, then fetching the
 * 500-pixel front cover for a chosen group from the Cover Art Archive. find matches an album and
 * artist strictly and caches the image in the app cache directory, while findTrack matches one
 * recording by title, artist, album and duration. Every network call goes through request, which
 * holds the object's lock and spaces calls at least a second apart. Failed album and track lookups
 * share one map that blocks retrying the same key for five minutes.
 */
package com.ixvavex.android

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

object OnlineArtwork {
    // The app's settings; settings/musicBrainzServer and settings/coverArtServer point the lookups
    // at other hosts than MusicBrainz and the Cover Art Archive.
    internal var servers: SharedPreferences? = null
    private fun musicBrainz() = servers?.getString("musicBrainzServer", null) ?: "https://musicbrainz.org"
    private fun coverArt() = servers?.getString("coverArtServer", null) ?: "https://coverartarchive.org"
    private var lastRequest = 0L
    // Lookup keys that recently failed, with the time of the failure
    private val failedAt = mutableMapOf<String, Long>()
    data class Candidate(val id: String, val title: String, val artist: String)
    fun search(keywords: String): List<Candidate> {
        val terms = keywords.trim().split(Regex("\\s+")).filter(String::isNotBlank)
        if (terms.isEmpty()) return emptyList()
        // Each whitespace-separated term must match the title or the artist, so "abbey road"
        // becomes two quoted-phrase clauses joined by AND.
        val query = URLEncoder.encode(terms.joinToString(" AND ") { term ->
            phrase(term).let { "(releasegroup:$it OR artist:$it)" } }, "UTF-8")
        // Nothing here catches failures, so a network error, a non-200 status or a reply without
        // release-groups throws to the caller.
        return JSONObject(request("${musicBrainz()}/ws/2/release-group/?query=$query&fmt=json&limit=12").decodeToString())
            .getJSONArray("release-groups").let { groups -> buildList {
                for (index in 0 until groups.length()) {
                    val group = groups.optJSONObject(index) ?: continue
                    val id = group.optString("id"); val title = group.optString("title")
                    if (!Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(id)) continue
                    if (title.isBlank()) continue
                    val credits = group.optJSONArray("artist-credit")
                    // Joins each credit's name with its join phrase, so "A" + " & " followed by
                    // "B" gives "A & B".
                    val artist = (0 until (credits?.length() ?: 0)).joinToString("") { credits?.optJSONObject(it)?.run { optString("name") + optString("joinphrase") } ?: "" }
                    add(Candidate(id, title, artist))
                }
            }.distinctBy(Candidate::id) }
    }
    /**
     * A 404 is allowed here, so a group without a front cover yields an empty array instead of
     * throwing.
     */
    fun preview(candidate: Candidate): ByteArray? = cachedThumbnail(request("${coverArt()}/release-group/${candidate.id}/front-500", true))
    @Synchronized fun find(context: Context, album: String?, artist: String?): ByteArray? {
        val title = album?.trim()?.takeUnless { it.isEmpty() || it == "未知专辑" } ?: return null
        val name = artist?.trim()?.takeUnless { it.isEmpty() || it == "未知艺术家" } ?: return null
        // The cache file name is the hex SHA-256 of the title, a newline and the artist, so the
        // same pair always maps to the same file.
        val hash = MessageDigest.getInstance("SHA-256").digest("$title\n$name".toByteArray()).joinToString("") { "%02x".format(it) }
        val file = File(context.cacheDir, "album-online-$hash.cover")
        if (file.isFile && file.length() in 1..10_000_000) return file.readBytes()
        val now = System.currentTimeMillis()
        // A key that failed less than 300,000 ms (five minutes) ago returns null without any
        // request.
        if (now - (failedAt[hash] ?: 0) < 300_000) return null
        return runCatching {
            val query = URLEncoder.encode("releasegroup:${phrase(title)} AND artist:${phrase(name)}", "UTF-8")
            val search = JSONObject(request("${musicBrainz()}/ws/2/release-group/?query=$query&fmt=json&limit=1").decodeToString())
            val group = search.optJSONArray("release-groups")?.optJSONObject(0) ?: return@runCatching null
            val credit = group.optJSONArray("artist-credit")?.optJSONObject(0)?.optString("name")
            // Only the top hit is checked, and its title and first credited name must equal the
            // inputs, ignoring case, with a score of at least 90.
            if (!group.optString("title").equals(title, true) || !credit.equals(name, true) || group.optInt("score") < 90) return@runCatching null
            val id = group.optString("id"); if (!Regex("[0-9a-fA-F-]{36}").matches(id)) return@runCatching null
            // A 404 throws here and counts as a failure; request reads at most 10,000,001 bytes,
            // so a body that reaches that limit fails the size check.
            request("${coverArt()}/release-group/$id/front-500")
                .takeIf { it.size <= 10_000_000 && decodeArtworkPreview(it) != null }
                ?.also { file.writeBytes(it) }
        }.getOrNull().also { if (it == null) failedAt[hash] = System.currentTimeMillis() else failedAt.remove(hash) }
    }

    @Synchronized fun findTrack(title: String?, artist: String?, album: String?, durationMs: Long?): ByteArray? {
        val values = listOf(title, artist, album).map { it?.trim().orEmpty() }
        if (values.any { it.isBlank() || it.startsWith("未知") }) return null
        // The lower bound keeps durationMs - 3000 positive, and the upper bound is one day.
        if (durationMs == null || durationMs !in 3_001..86_400_000) return null
        val (name, artistName, albumName) = values
        val key = "track:" + values.joinToString("\n") + "\n" + durationMs
        val now = System.currentTimeMillis()
        if (now - (failedAt[key] ?: 0) < 300_000) return null
        // The search allows ±3 seconds, so 200000 ms gives dur:[197000 TO 203000].
        val query = "recording:${phrase(name)} AND artist:${phrase(artistName)} AND release:${phrase(albumName)} AND dur:[${durationMs - 3000} TO ${durationMs + 3000}]"
        val artwork = runCatching {
            val url = "${musicBrainz()}/ws/2/recording/?query=${URLEncoder.encode(query, "UTF-8")}&fmt=json&limit=25"
            val id = matchedGroup(JSONObject(request(url).decodeToString()), name, artistName, albumName, durationMs)
                ?: return@runCatching null
            cachedThumbnail(request("${coverArt()}/release-group/$id/front-500"))
        }.getOrNull()
        if (artwork == null) failedAt[key] = System.currentTimeMillis()
        return artwork
    }

    // Quotes a value as a search phrase, escaping backslashes and quotes
    private fun phrase(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    internal fun matchedGroup(json: JSONObject, title: String, artist: String, album: String, durationMs: Long): String? =
        buildSet {
            val recordings = json.optJSONArray("recordings") ?: return null
            // When count exceeds the returned recordings, the 25-result page is incomplete and a
            // unique match can't be proven.
            if (json.optInt("count") > recordings.length()) return null
            for (i in 0 until recordings.length()) {
                val recording = recordings.optJSONObject(i) ?: continue
                if (!recording.optString("title").trim().equals(title, true) ||
                    recording.optLong("length") !in durationMs - 3000..durationMs + 3000) continue
                val credit = recording.optJSONArray("artist-credit") ?: continue
                val recordingArtist = (0 until credit.length()).joinToString("") {
                    credit.getJSONObject(it).run { optString("name") + optString("joinphrase") }
                }
                if (!recordingArtist.trim().equals(artist, true)) continue
                val releases = recording.optJSONArray("releases") ?: continue
                for (j in 0 until releases.length()) {
                    val release = releases.optJSONObject(j) ?: continue
                    if (!release.optString("title").trim().equals(album, true)) continue
                    // A matching release without a usable group aborts the whole match instead of
                    // skipping that release.
                    val group = release.optJSONObject("release-group") ?: return null
                    val id = group.optString("id")
                    if (!Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(id)) return null
                    add(id.lowercase())
                }
            }
        }.singleOrNull()
    /**
     * Shares the object's lock with find and findTrack, which hold it for a whole lookup, so a
     * search waits until that lookup ends.
     */
    @Synchronized private fun request(address: String, missingAllowed: Boolean = false): ByteArray {
        // Space requests at least one second apart
        val wait = 1000 - (System.currentTimeMillis() - lastRequest); if (wait > 0) Thread.sleep(wait); lastRequest = System.currentTimeMillis()
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000; readTimeout = 5000; setRequestProperty("User-Agent", "IxvaVex/0.1.158 (contact@app.example)")
        }
        try {
            if (missingAllowed && connection.responseCode == 404) return ByteArray(0)
            // Any other non-200 status throws IllegalStateException.
            if (connection.responseCode != 200) error("Cover lookup failed")
            return connection.inputStream.use { it.readNBytes(10_000_001) }
        } finally {
            // Runs on every path, including after a thrown error.
            connection.disconnect()
        }
    }
}
