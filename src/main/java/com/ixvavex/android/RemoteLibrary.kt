package com.ixvavex.android

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * org.json drops keys whose value is null. Restoring reads them back as blank, which becomes null.
 */
internal fun RemoteTrack.directPlaybackSnapshot(): JSONObject = JSONObject()
    .put("source", source)
    .put("path", path)
    .put("title", title)
    .put("smb", smb)
    .put("artist", artist)
    .put("album", album)
    .put("revision", revision)

/**
 * Without a non-blank source and path, no track is restored.
 */
internal fun restoreDirectRemoteTrack(snapshot: JSONObject): RemoteTrack? {
    val source = snapshot.optString("source").ifBlank { return null }
    val path = snapshot.optString("path").ifBlank { return null }
    return RemoteTrack(
        source = source,
        path = path,
        title = snapshot.optString("title"),
        smb = snapshot.optBoolean("smb"),
        artist = snapshot.optString("artist").ifBlank { null },
        album = snapshot.optString("album").ifBlank { null },
        revision = snapshot.optString("revision").ifBlank { null },
    )
}

internal fun <T : Any> restorePlaybackQueue(snapshot: JSONObject, resolve: (String) -> T?): Pair<List<T>, Int> {
    val ids = snapshot.optJSONArray("ids") ?: return emptyList<T>() to -1
    val current = snapshot.optString("current")
    // Trust the saved index only if it still points at the current id.
    val saved = snapshot.optInt("index", -1).takeIf { ids.optString(it) == current }
        ?: (0 until ids.length()).firstOrNull { ids.optString(it) == current }
    // Original positions are kept so the index survives unresolved ids. Example: ids [a,b,c],
    // current c, b unresolved gives [a,c] and index 1.
    val resolved = buildList {
        for (i in 0 until ids.length()) resolve(ids.optString(i))?.let { add(i to it) }
    }
    return resolved.map { it.second } to resolved.indexOfFirst { it.first == saved }
}

// Up to 64 tracks before the selection and 128 after it.
internal fun <T> catalogWindow(tracks: List<T>, selected: T): List<T> {
    val index = tracks.indexOf(selected)
    if (index < 0) return emptyList()
    // The end is exclusive, so +129 keeps the selection plus 128 after it. Example: index 10 of
    // 500 gives items 0 until 139.
    return tracks.subList((index - 64).coerceAtLeast(0), (index + 129).coerceAtMost(tracks.size))
}

internal fun assetRevision(entries: List<Triple<String, String?, Long?>>): String {
    val sorted = entries.sortedBy { it.first }
    // Sorting makes the hash independent of input order. A single null forces a random revision,
    // so it never matches an earlier one.
    if (sorted.any { it.second == null }) return UUID.randomUUID().toString()
    return MessageDigest.getInstance("SHA-256").digest(sorted.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/**
 * Artwork gives 20 candidates, 5 names × 4 extensions, with the stem first.
 */
internal fun sidecarNames(stem: String, artwork: Boolean): List<String> =
    if (artwork) listOf(stem, "cover", "folder", "front", "album")
        .flatMap { name -> listOf("jpg", "jpeg", "png", "heic").map { "$name.$it" } }
    else listOf("krc", "qrc", "lrc").map { "$stem.$it" }
