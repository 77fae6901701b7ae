/*
 * Stores WebDAV server profiles as a JSON array in the "webdav" preferences, keyed by URL. Every
 * change rereads the list and rewrites it whole, and save puts the newest first.
 */
package com.ixvavex.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Saved WebDAV servers, newest first, in the app's private preferences.
class WebDavCredentials(context: Context) {
    private val store = context.getSharedPreferences("webdav", Context.MODE_PRIVATE)

    fun load(): SavedWebDav? = all().firstOrNull()

    fun all(): List<SavedWebDav> {
        val array = JSONArray(store.getString("servers", null) ?: "[]")
        return (0 until array.length()).map { array.getJSONObject(it) }.map {
            // optString gives an empty string when connectionIp is absent, whereas a missing url,
            // user or password throws.
            SavedWebDav(it.getString("url"), it.getString("user"), it.getString("password"), it.optString("connectionIp"))
        }
    }

    /**
     * An entry with the same URL is replaced and moved to the front.
     */
    fun save(profile: SavedWebDav) = write(listOf(profile) + all().filter { it.url != profile.url })

    fun remove(url: String) = write(all().filter { it.url != url })

    private fun write(profiles: List<SavedWebDav>) {
        val array = JSONArray()
        profiles.forEach {
            array.put(JSONObject().put("url", it.url).put("user", it.user).put("password", it.password).put("connectionIp", it.connectionIp))
        }
        // The synchronous commit throws if the write fails.
        check(store.edit().putString("servers", array.toString()).commit()) { "无法保存 WebDAV 服务器" }
    }
}
