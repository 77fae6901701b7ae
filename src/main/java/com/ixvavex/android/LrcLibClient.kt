/*
 * Looks up time-synced lyrics on an LRCLIB-style search API and chooses or ranks matches for a
 * song. Titles and artists are compared after cleaning: NFKC normalization, collapsed whitespace
 * and, for the song title, a dropped audio extension. Both sides are passed through the converter
 * with false (simplified script by default) and then compared ignoring case. LrcLibClient runs a
 * series of search requests in order and stops once a caller-supplied match test passes.
 * automaticLyric then picks one candidate by duration and album, while search ranks every
 * candidate by a score.
 */
package com.ixvavex.android

import android.content.Context
import android.icu.text.Transliterator
import com.ixvavex.shared.LrcLyrics
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Text with no Han character, or with any kana or Hangul, is returned unchanged, so Japanese and
 * Korean lines keep their kanji or hanja. Otherwise the current thread's Transliterator converts
 * the whole string.
 */
fun convertLyricScript(text: String, toTraditional: Boolean): String {
    if (!han.containsMatchIn(text) || kanaOrHangul.containsMatchIn(text)) return text
    return (if (toTraditional) traditional else simplified).get()!!.transliterate(text)
}

private val lyricWhitespace = Regex("[\\s\\p{Z}]+")
/**
 * NFKC folds compatibility forms, so full-width "ＡＢＣ" becomes "ABC". Every run of whitespace or
 * Unicode separators then becomes one space.
 */
private fun cleanMetadata(text: String) = Normalizer.normalize(text, Normalizer.Form.NFKC)
    .replace(lyricWhitespace, " ").trim()
/**
 * Only a trailing extension is removed, and case is ignored, so "Song.FLAC" becomes "Song".
 */
private val fileExtension = Regex("\\.(flac|wav|wave|mp3|m4a|aac|alac|aiff|aif|ogg|opus|wma|ape|dsf|dff)$", RegexOption.IGNORE_CASE)
private fun lookupTitle(text: String) = cleanMetadata(text).replace(fileExtension, "").trim()
private val han = Regex("\\p{IsHan}")
private val kanaOrHangul = Regex("[\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}]")
/**
 * Each thread lazily builds its own instance, so no instance is used by two threads at once.
 */
private val simplified = ThreadLocal.withInitial { Transliterator.getInstance("Traditional-Simplified") }
private val traditional = ThreadLocal.withInitial { Transliterator.getInstance("Simplified-Traditional") }

/**
 * Both sides always use the false direction, so traditional and simplified spellings of one title
 * compare equal.
 */
private fun automaticLyricNormalize(convert: (String, Boolean) -> String, text: String) = convert(cleanMetadata(text), false)
private fun automaticLyricSame(convert: (String, Boolean) -> String, left: String, right: String) =
    automaticLyricNormalize(convert, left).equals(automaticLyricNormalize(convert, right), true)

fun automaticLyric(
    candidates: List<OnlineLyric>,
    title: String,
    artist: String,
    album: String?,
    duration: Double,
    convert: (String, Boolean) -> String = ::convertLyricScript,
): OnlineLyric? {
    val songTitle = lookupTitle(title)
    // Any of these cases returns null before any candidate is examined: an empty cleaned title, a
    // blank artist, or a NaN, infinite or non-positive duration.
    if (songTitle.isEmpty() || artist.isBlank() || !duration.isFinite() || duration <= 0) return null
    return candidates
        .filter { candidate ->
            val candidateDuration = candidate.duration
            // The duration must be within 2 seconds. With a song of 200.0, a candidate of 201.5
            // passes and one of 202.5 fails.
            candidateDuration != null && candidateDuration > 0 &&
                abs(candidateDuration - duration) <= 2.0 &&
                automaticLyricSame(convert, candidate.title, songTitle) &&
                automaticLyricSame(convert, candidate.artist, artist)
        }
        .minWithOrNull(
            compareBy<OnlineLyric> { abs(it.duration!! - duration) }
                .thenByDescending { candidate ->
                    album != null && candidate.album?.let { automaticLyricSame(convert, it, album) } == true
                },
        )
}

// The client for LRCLIB, or for the server that settings/lyricsServer names instead.
fun lrcLibClient(context: Context): LrcLibClient =
    context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("lyricsServer", null)
        ?.toHttpUrlOrNull()?.let { LrcLibClient(base = it) } ?: LrcLibClient()

/**
 * The 5-second call timeout covers the whole call, including reading the body.
 */
class LrcLibClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.SECONDS)
        .build(),
    private val base: HttpUrl = HttpUrl.Builder().scheme("https").host("lrclib.net").build(),
    private val convert: (String, Boolean) -> String = ::convertLyricScript,
) {
    fun automaticMatch(title: String, artist: String, album: String?, duration: Double): OnlineLyric? {
        val songTitle = lookupTitle(title)
        // Invalid input returns null without sending any request.
        if (songTitle.isEmpty() || artist.isBlank() || !duration.isFinite() || duration <= 0) return null
        return automaticLyric(
            findCandidates(songTitle, artist) { candidates ->
                automaticLyric(candidates, title, artist, album, duration, convert) != null
            },
            title,
            artist,
            album,
            duration,
            convert,
        )
    }

    fun search(title: String, artist: String? = null, album: String? = null, duration: Double? = null): List<OnlineLyric> {
        val normalizedTitle = lookupTitle(title)
        // Throws IllegalArgumentException when nothing is left after cleaning.
        require(normalizedTitle.isNotEmpty()) { "请输入歌曲名" }
        // Requests stop once any result matches the title, the artist if given, and a positive
        // duration within 2 seconds.
        val candidates = findCandidates(normalizedTitle, artist) { results ->
            results.any { result ->
                same(result.title, normalizedTitle) &&
                    (artist.isNullOrBlank() || same(result.artist, artist)) &&
                    (duration == null || duration <= 0 || result.duration?.let { abs(it - duration) <= 2.0 } == true)
            }
        }
        // Highest score first: title 8, artist 4, album 2, duration 1.
        return candidates.sortedWith(
            compareBy<OnlineLyric> {
                (if (same(it.title, normalizedTitle)) 8 else 0) +
                    (if (!artist.isNullOrBlank() && same(it.artist, artist)) 4 else 0) +
                    (if (!album.isNullOrBlank() && it.album?.let { value -> same(value, album) } == true) 2 else 0) +
                    (if (duration != null && it.duration?.let { value -> abs(value - duration) <= 2.0 } == true) 1 else 0)
            }.reversed(),
        )
    }

    private fun same(left: String, right: String) =
        convert(cleanMetadata(left), false).equals(convert(cleanMetadata(right), false), ignoreCase = true)

    private fun findCandidates(title: String, artist: String?, hasMatch: (List<OnlineLyric>) -> Boolean): List<OnlineLyric> {
        val cleanTitle = title.take(120)
        // An artist that is blank after cleaning becomes null, so those requests fall back to the
        // free-text query.
        val cleanArtist = artist?.let(::cleanMetadata)?.take(120)?.ifEmpty { null }
        // Original text, then simplified and traditional variants, then the same titles without artist.
        val titleRequests = listOf(cleanTitle to cleanArtist) +
            listOf(false, true).map { convert(cleanTitle, it) to cleanArtist?.let { artist -> convert(artist, it) } }
        // This gives up to six requests. Variants that equal the original, such as an already
        // simplified title, are removed by distinct below.
        val requests = titleRequests +
            titleRequests.map { (requestTitle, _) -> requestTitle to null }
        // Keyed by id, so a lyric returned by several requests is kept once, in first-seen order.
        val results = linkedMapOf<Long, OnlineLyric>()
        for ((requestTitle, requestArtist) in requests.distinct()) {
            val found = try {
                requestCandidates(requestTitle, requestArtist)
            } catch (error: Exception) {
                // A failure (network, an error status or an unreadable answer) before any result
                // propagates. After some results exist, the partial results are returned instead.
                if (results.isEmpty()) throw error else return results.values.toList()
            }
            for (lyric in found) results.putIfAbsent(lyric.id, lyric)
            // hasMatch sees everything collected so far, and a match skips the remaining requests.
            if (hasMatch(results.values.toList())) break
        }
        return results.values.toList()
    }

    private fun requestCandidates(title: String, artist: String?) = client.newCall(Request.Builder()
        .url(
            base.newBuilder().addPathSegments("api/search").apply {
                // Without an artist, the title goes into the free-text q parameter. Otherwise
                // track_name and artist_name are sent separately.
                if (artist == null) addQueryParameter("q", title)
                else {
                    addQueryParameter("track_name", title)
                    addQueryParameter("artist_name", artist)
                }
            }.build()
        )
        .header("User-Agent", "IxvaVex/0.5.7 (mailto:support@app.example)")
        .build()
    ).execute().use { response ->
        check(response.isSuccessful) { "歌词服务返回 HTTP ${response.code}" + if (response.code == 429) "，请稍后重试" else "" }
        // A non-success status throws IllegalStateException, with a retry hint for 429. A body
        // that is not a JSON array also throws, through JSONArray.
        val items = JSONArray(checkNotNull(response.body) { "歌词服务未返回内容" }.string())
        (0 until items.length()).mapNotNull { index ->
            val item = items.getJSONObject(index)
            // Entries are skipped when synced lyrics are missing, blank, the string "null", or
            // flagged instrumental.
            val synced = item.optString("syncedLyrics").takeIf { it.isNotBlank() && it != "null" }
                ?.takeUnless { item.optBoolean("instrumental") }
                ?: return@mapNotNull null
            // Lyrics whose parsed lines are all blank are dropped as well.
            if (LrcLyrics.parse(synced).none { it.text.isNotBlank() }) return@mapNotNull null
            // The lyric text is converted with false, and a missing or non-finite duration becomes
            // null.
            OnlineLyric(
                item.getLong("id"),
                item.optString("trackName"),
                item.optString("artistName"),
                convert(synced, false),
                item.optString("albumName").takeUnless { it.isBlank() || it == "null" },
                item.optDouble("duration").takeIf(Double::isFinite),
            )
        }
    }
}
