/*
 * Stores SMB share profiles as a JSON array in the "smb" preferences. Every change rereads the
 * array, rebuilds the list and rewrites it in full, and save puts the new profile first.
 */
package com.ixvavex.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Saved SMB shares, newest first, in the app's private preferences.
class SmbCredentials(context: Context) {
    private val store = context.getSharedPreferences("smb", Context.MODE_PRIVATE)

    /**
     * Because save prepends, the first entry is the newest saved profile, or null when none exist.
     */
    fun load(): SavedSmb? = all().firstOrNull()

    fun all(): List<SavedSmb> {
        // A missing key reads as an empty array; an entry missing any field makes getString throw.
        val array = JSONArray(store.getString("shares", null) ?: "[]")
        return (0 until array.length()).map { array.getJSONObject(it) }.map {
            SavedSmb(it.getString("host"), it.getInt("port"), it.getString("share"), it.getString("root"),
                it.getString("domain"), it.getString("user"), it.getString("password"))
        }
    }

    /**
     * Any entry with the same id is dropped, so saving it again moves it to the front without
     * duplicating it.
     */
    fun save(profile: SavedSmb) = write(listOf(profile) + all().filter { it.id != profile.id })

    fun remove(id: String) = write(all().filter { it.id != id })

    private fun write(profiles: List<SavedSmb>) {
        val array = JSONArray()
        profiles.forEach {
            array.put(JSONObject().put("host", it.host).put("port", it.port).put("share", it.share).put("root", it.root)
                .put("domain", it.domain).put("user", it.user).put("password", it.password))
        }
        // A failed synchronous commit throws rather than silently losing the list.
        check(store.edit().putString("shares", array.toString()).commit()) { "无法保存 SMB 共享" }
    }
}
