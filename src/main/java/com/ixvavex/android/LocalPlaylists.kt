/*
 * Keeps named lists of track ids in a Properties file and rewrites the whole file on every change.
 * Each mutating method reads the current lists through all(), changes them, and hands the full
 * list to save(). save() writes the ids in order under "_order", plus a name entry and a
 * JSON-array track entry for each id. all() sorts lists by their position in "_order"; ids missing
 * from it go last, ordered by lowercase name.
 */
package com.ixvavex.android

import org.json.JSONArray
import java.io.File
import java.util.Properties
import java.util.UUID

/**
 * 用户创建的本地播放列表，保存在一个 Properties 文件中。
 * 每个列表以 "<id>.name" / "<id>.tracks" 两项存储，"_order" 记录列表顺序。
 */
class LocalPlaylists(private val file: File) {
    fun all(): List<LocalPlaylist> {
        if (!file.isFile) return emptyList()
        val properties = Properties()
        file.inputStream().use(properties::load)
        // With no "_order" entry, split gives one blank string that the filter drops, so every
        // list falls back to name order.
        val order = properties.getProperty("_order", "").split(',').filter(String::isNotBlank)
        return properties.stringPropertyNames()
            .filter { it.endsWith(".name") }
            .map { key ->
                val id = key.removeSuffix(".name")
                val name = properties.getProperty(key)
                // Ids are kept as a JSON array, since a remote id may hold a comma; older files list them with commas.
                val stored = properties.getProperty("$id.tracks", "")
                // For example, "a,b" reads as [a, b], while ["x,y"] reads as the single id "x,y".
                val tracks = if (stored.startsWith("[")) JSONArray(stored).let { array -> List(array.length(), array::getString) }
                    else stored.split(',').filter(String::isNotBlank)
                LocalPlaylist(id, name, tracks)
            }
            .sortedWith(
                compareBy<LocalPlaylist> { order.indexOf(it.id).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }
                    .thenBy { it.name.lowercase() }
            )
    }

    fun create(name: String): LocalPlaylist {
        val normalized = name.trim()
        require(normalized.isNotEmpty()) { "请输入播放列表名称" }
        val next = LocalPlaylist(UUID.randomUUID().toString(), normalized, emptyList())
        // The new id is appended, so it lands at the end of "_order".
        save(all() + next)
        return next
    }
    fun delete(id: String) = save(all().filterNot { it.id == id })
    fun rename(id: String, name: String) {
        val normalized = name.trim()
        require(normalized.isNotEmpty()) { "请输入播放列表名称" }
        save(all().map { if (it.id == id) it.copy(name = normalized) else it })
    }
    fun move(id: String, offset: Int) {
        val lists = all().toMutableList()
        val i = lists.indexOfFirst { it.id == id }
        val j = i + offset
        // An offset that leaves the list, such as -1 on the first item (j = -1), saves nothing.
        if (i >= 0 && j in lists.indices) {
            val item = lists.removeAt(i)
            lists.add(j, item)
            save(lists)
        }
    }
    fun setTrack(id: String, trackId: String, include: Boolean) = save(all().map {
        // When include is true, distinct() stops a repeated add from storing the id twice.
        if (it.id != id) it else it.copy(trackIds = if (include) (it.trackIds + trackId).distinct() else it.trackIds - trackId)
    })
    /**
     * This applies to every playlist, not just one.
     */
    fun removeTrack(trackId: String) = save(all().map { it.copy(trackIds = it.trackIds - trackId) })

    private fun save(playlists: List<LocalPlaylist>) {
        val properties = Properties().apply {
            setProperty("_order", playlists.joinToString(",") { it.id })
            playlists.forEach {
                setProperty("${it.id}.name", it.name)
                setProperty("${it.id}.tracks", JSONArray(it.trackIds).toString())
            }
        }
        file.parentFile?.mkdirs()
        // 先写入临时文件，再重命名替换原文件。
        val temporary = File(file.parentFile, file.name + ".tmp")
        temporary.outputStream().use { properties.store(it, null) }
        // A failed rename throws IllegalStateException with this message.
        check(temporary.renameTo(file)) { "无法保存播放列表" }
    }
}
