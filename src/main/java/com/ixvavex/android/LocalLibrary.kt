/*
 * Keeps imported audio files in one directory, with three Properties indexes beside them: titles
 * by track id, favorite flags, and per-track metadata under keys of the form "id.field". The
 * constructor loads all three indexes and backfills missing added times. Each mutator runs under
 * the instance lock, changes the in-memory Properties, then rewrites the affected index by writing
 * a temporary file and renaming it over the old one. Tracks are rebuilt on demand from a title
 * plus its metadata keys, and favorite changes are published through a StateFlow that is refreshed
 * after every favorites save.
 */
package com.ixvavex.android

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

class LocalLibrary(private val directory: File) {
    private val libraryIndex = File(directory, "library.properties")
    private val favoritesIndex = File(directory, "favorites.properties")
    private val metadataIndex = File(directory, "metadata.properties")
    private val names = Properties()
    private val favorites = Properties()
    private val metadata = Properties()
    /**
     * Holds only ids whose favorite value is exactly "true"; recomputed at load and after each
     * saveFavorites.
     */
    private val favoriteIds = MutableStateFlow<Set<String>>(emptySet())
    internal val favoriteChanges: StateFlow<Set<String>> = favoriteIds.asStateFlow()
    init {
        directory.mkdirs()
        if (libraryIndex.isFile) libraryIndex.inputStream().use(names::load)
        if (favoritesIndex.isFile) favoritesIndex.inputStream().use(favorites::load)
        favoriteIds.value = favorites.stringPropertyNames().filter { favorites.getProperty(it) == "true" }.toSet()
        if (metadataIndex.isFile) metadataIndex.inputStream().use(metadata::load)
        // Backfill the added time for tracks stored before it was recorded.
        var changed = false
        // Ids whose audio file is missing are skipped here, so they get no addedAt entry.
        for (id in names.stringPropertyNames()) {
            val file = File(directory, id)
            if (file.isFile && !metadata.containsKey("$id.addedAt")) { metadata.setProperty("$id.addedAt", file.lastModified().toString()); changed = true }
        }
        if (changed) saveMetadata()
    }

    /**
     * Ids whose audio file no longer exists are dropped from the result, but their index entries
     * stay; the rest are sorted by lowercased title.
     */
    @Synchronized fun tracks(): List<LocalTrack> = names.stringPropertyNames()
        .mapNotNull { id -> File(directory, id)
    .takeIf(File::isFile)?.let { storedTrack(id, names.getProperty(id), it) } }.sortedBy { it.title.lowercase() }
    /**
     * Absent metadata keys become null, addedAt falls back to the file's modification time, disc
     * and track numbers fall back to 0, and sourceFolders is read as a JSON string array, with
     * malformed JSON giving an empty list.
     */
    private fun storedTrack(id: String, title: String, file: File) = LocalTrack(
            id = id, title = title, file = file, artist = metadata.getProperty("$id.artist"),
            album = metadata.getProperty("$id.album"), folder = metadata.getProperty("$id.folder"), sourceKey = metadata.getProperty("$id.source"),
            offlineCopy = metadata.getProperty("$id.offline")?.toBooleanStrictOrNull(),
            artworkPath = metadata.getProperty("$id.artworkPath"), lyricsPath = metadata.getProperty("$id.lyricsPath"),
            assetsRevision = metadata.getProperty("$id.assetsRevision"), artworkRevision = metadata.getProperty("$id.artworkRevision"),
            lyricsRevision = metadata.getProperty("$id.lyricsRevision"), sourceRevision = metadata.getProperty("$id.sourceRevision"),
            albumArtist = metadata.getProperty("$id.albumArtist"), year = metadata.getProperty("$id.year"), addedAt = metadata.getProperty("$id.addedAt")?.toLongOrNull() ?: file.lastModified(),
            discNumber = metadata.getProperty("$id.discNumber")?.toIntOrNull() ?: 0, trackNumber = metadata.getProperty("$id.trackNumber")?.toIntOrNull() ?: 0,
            offlineFileVersion = metadata.getProperty("$id.offlineFileVersion"),
            sourceFolders = metadata.getProperty("$id.sourceFolders")?.let { value -> runCatching {
    val array = JSONArray(value); List(array.length(), array::getString) }.getOrDefault(emptyList()) } ?: emptyList(),
        )

    @Synchronized fun import(
    name: String, input: InputStream, folder: String? = null,
            sourceKey: String? = null, offlineCopy: Boolean = false, sourceRevision: String? = null,
        ): LocalTrack {
        // The extension is kept only if supported, so "Song.FLAC" yields an id ending in ".flac"
        // while "notes.txt" yields a bare UUID.
        val extension = name.substringAfterLast('.', "").lowercase().takeIf(supportedAudioExtensions::contains)
        val id = UUID.randomUUID().toString() + (extension?.let { ".$it" }.orEmpty())
        // Copying into a ".tmp" file first means a partial copy never sits under the final id.
        val temporary = File(directory, "$id.tmp"); val target = File(directory, id)
        try { temporary.outputStream().use(input::copyTo)
            if (!temporary.renameTo(target)) error("无法保存音频")
            // Tag read failures are swallowed; the title then falls back to the name minus its
            // last extension, so "Song.flac" gives "Song", while ".flac" strips to blank and keeps
            // ".flac".
            val tags = runCatching { readTags(target) }.getOrNull(); val addedAt = System.currentTimeMillis()
            val track = LocalTrack(id, tags?.title ?: name.substringBeforeLast('.').ifBlank { name }, target, tags?.artist, tags?.album, folder, sourceKey, offlineCopy,
                sourceRevision = sourceRevision, albumArtist = tags?.albumArtist, year = tags?.year, addedAt = addedAt, discNumber = tags?.discNumber ?: 0,
                trackNumber = tags?.trackNumber ?: 0, offlineFileVersion = if (offlineCopy) TrackCache.version(target) else null)
            names.setProperty(id, track.title); track.artist?.let { metadata.setProperty("$id.artist", it) }
            track.album?.let { metadata.setProperty("$id.album", it) }; track.albumArtist?.let { metadata.setProperty("$id.albumArtist", it) }
            track.year?.let { metadata.setProperty("$id.year", it) }; metadata.setProperty("$id.discNumber", track.discNumber.toString())
            // The schema marker is written only when tags were read, so refreshTags will try this
            // track again later.
            metadata.setProperty("$id.trackNumber", track.trackNumber.toString()); if (tags != null) metadata.setProperty("$id.tagSchema", "4")
            folder?.let { metadata.setProperty("$id.folder", it) }; sourceKey?.let { metadata.setProperty("$id.source", it) }
            metadata.setProperty("$id.offline", offlineCopy.toString()); metadata.setProperty("$id.addedAt", addedAt.toString()); sourceRevision?.let { metadata.setProperty("$id.sourceRevision", it) }
            track.offlineFileVersion?.let { metadata.setProperty("$id.offlineFileVersion", it) }; save(); saveMetadata(); return track
        } catch (e: Exception) { temporary.delete(); target.delete(); throw e }
    }

    @Synchronized fun refreshSource(track: LocalTrack, name: String, input: InputStream, revision: String?): LocalTrack {
    // The temporary file lives in the library directory, so the later rename over track.file stays
    // on one filesystem.
    val incoming = File.createTempFile("refresh-", ".${track.file.extension}", directory)
        try { incoming.outputStream().use(input::copyTo)
            // Byte-wise comparison decides whether the stored audio needs replacing.
            val unchanged = incoming.length() == track.file.length() && incoming.inputStream().buffered().use { a -> track.file.inputStream().buffered().use { b -> val left = ByteArray(8192); val right = ByteArray(8192); while (true) {
    // Reads both streams in 8192-byte chunks; a shorter read from the stored file or any differing
    // chunk ends the comparison as changed.
    val n = a.read(left); if (n == -1) break; if (b.read(right) != n || !left.contentEquals(right)) return@use false }; true } }
if (!unchanged) {
    val tags = readTags(incoming)
    // The new time is the later of now and the old time plus 1000 ms, so it always moves forward:
    // old 5000 with now 4000 gives 6000.
    if (!incoming.setLastModified(maxOf(System.currentTimeMillis(), track.file.lastModified() + 1_000))) error("无法更新音频版本")
if (!incoming.renameTo(track.file)) error("无法更新音频")
    // An offline copy's stored file version follows the new file, so matchingOffline finds it again.
    if (metadata.containsKey("${track.id}.offlineFileVersion")) metadata.setProperty("${track.id}.offlineFileVersion", TrackCache.version(track.file))
                names.setProperty(track.id, tags?.title ?: name.substringBeforeLast('.').ifBlank { name })
// Fields missing from the new file's tags are removed, not left at their old values.
mapOf("artist" to tags?.artist, "album" to tags?.album, "albumArtist" to tags?.albumArtist,
                    "year" to tags?.year, "discNumber" to tags?.discNumber?.toString(), "trackNumber" to tags?.trackNumber?.toString())
.forEach { (key, value) -> if (value == null) metadata.remove("${track.id}.$key") else metadata.setProperty("${track.id}.$key", value) }
// The title index is saved only here, because titles change only when the audio was replaced.
metadata.setProperty("${track.id}.tagSchema", "4"); save() }
            // The source revision is updated or cleared even when the bytes were identical.
            if (revision == null) metadata.remove("${track.id}.sourceRevision") else metadata.setProperty("${track.id}.sourceRevision", revision)
// The finally block deletes the temporary file; after a successful rename there is nothing left
// under that name.
saveMetadata(); return storedTrack(track.id, names.getProperty(track.id), track.file)
        } finally { incoming.delete() }
    }

    /**
     * A remote track without a revision never matches. A match needs the offline flag, the same
     * source id and revision, an existing file, and a current file version equal to the stored
     * one; the first id found wins.
     */
    @Synchronized fun matchingOffline(track: RemoteTrack): LocalTrack? {
    val revision = track.revision ?: return null; return names.stringPropertyNames().firstNotNullOfOrNull { id -> File(directory, id)
                .takeIf { metadata.getProperty("$id.offline") == "true" && metadata.getProperty("$id.source") == track.id &&
                        metadata.getProperty("$id.sourceRevision") == revision && it.isFile && TrackCache.version(it) == metadata.getProperty("$id.offlineFileVersion") }
    ?.let { storedTrack(id, names.getProperty(id), it) } } }

    /**
     * Returns false only when an existing file cannot be deleted. A missing file still clears the
     * index entries, and an unknown id returns true without saving anything.
     */
    @Synchronized fun delete(track: LocalTrack): Boolean { if (track.file.exists() && !track.file.delete()) return false
    if (names.containsKey(track.id)) { names.remove(track.id); favorites.remove(track.id); listOf("artist","album","albumArtist","discNumber","trackNumber","year","tagSchema","folder","source","sourceFolders","offline","artworkPath","lyricsPath","assetsRevision","artworkRevision","lyricsRevision","sourceRevision","addedAt","offlineFileVersion")
    .forEach { metadata.remove("${track.id}.$it") }; save(); saveFavorites(); saveMetadata() }; return true }

    /**
     * Skips unknown ids and ids already at schema "4". A failed read sets no marker, so the id is
     * retried on a later call; null tags set the marker without an update. Only tracks whose tags
     * were found are returned.
     */
    @Synchronized fun refreshTags(ids: List<String>): Map<String, LocalTrack> {
        val updates = mutableMapOf<String, LocalTrack>(); var changed = false
        ids.forEach { id ->
            if (metadata.getProperty("$id.tagSchema") == "4") return@forEach
            val fallbackTitle = names.getProperty(id) ?: return@forEach; val file = File(directory, id)
            runCatching { readTags(file) }.onSuccess { tags -> metadata.setProperty("$id.tagSchema", "4"); tags?.let {
            // Artist and album keep their stored values when the tag is absent, while the other
            // fields take the tag values.
            val current = storedTrack(id, tags.title ?: fallbackTitle, file); val track = current.copy(artist = tags.artist ?: current.artist, album = tags.album ?: current.album,
                            albumArtist = tags.albumArtist, year = tags.year, discNumber = tags.discNumber, trackNumber = tags.trackNumber)
            names.setProperty(id, track.title); track.artist?.let { metadata.setProperty("$id.artist", it) }; track.album?.let { metadata.setProperty("$id.album", it) }; track.albumArtist?.let { metadata.setProperty("$id.albumArtist", it) }; track.year?.let { metadata.setProperty("$id.year", it) }
            metadata.setProperty("$id.discNumber", track.discNumber.toString()); metadata.setProperty("$id.trackNumber", track.trackNumber.toString()); updates[id] = track }
            changed = true }
        }; if (updates.isNotEmpty()) save(); if (changed) saveMetadata(); return updates }
    /**
     * Gives the tag reader a callback that seeks to the offset and reads exactly size bytes;
     * readFully throws when the range runs past the end of the file.
     */
    private fun readTags(file: File): FlacTags? = RandomAccessFile(file, "r").use { access ->
        readAudioTags(file.name, access.length()) { offset: Long, size: Int ->
            access.seek(offset)
            ByteArray(size).also { access.readFully(it) }
        }
    }
    fun isFavorite(track: LocalTrack) = favorites.getProperty(track.id) == "true"
    /**
     * A blank or null value removes the key, and the returned track carries null for it.
     */
    @Synchronized fun setMetadata(track: LocalTrack, artist: String?, album: String?): LocalTrack { if (!artist.isNullOrBlank()) metadata.setProperty("${track.id}.artist", artist) else metadata.remove("${track.id}.artist")
        if (!album.isNullOrBlank()) metadata.setProperty("${track.id}.album", album) else metadata.remove("${track.id}.album"); saveMetadata()
        return track.copy(artist = artist?.takeIf(String::isNotBlank), album = album?.takeIf(String::isNotBlank)) }

    @Synchronized fun setSidecars(
        track: LocalTrack, artwork: String?, lyrics: String?, artworkRevision: String,
        lyricsRevision: String = artworkRevision, sourceFolders: List<String> = track.sourceFolders,
    ): LocalTrack {
        // assetsRevision is always cleared when sidecars are set.
        val updated = track.copy(
            artworkPath = artwork, lyricsPath = lyrics, assetsRevision = null,
            artworkRevision = artworkRevision, lyricsRevision = lyricsRevision, sourceFolders = sourceFolders,
        )
        // When nothing differs from the current track, it returns without writing to disk.
        if (updated == track) return track
        listOf(
            "artworkPath" to artwork, "lyricsPath" to lyrics, "assetsRevision" to null,
            "artworkRevision" to artworkRevision, "lyricsRevision" to lyricsRevision,
        ).forEach { (key, value) ->
            val metadataKey = "${track.id}.$key"
            if (value == null) metadata.remove(metadataKey) else metadata.setProperty(metadataKey, value)
        }
        // sourceFolders is written only when the list differs; this method never removes it.
        if (sourceFolders != track.sourceFolders) {
            metadata.setProperty("${track.id}.sourceFolders", JSONArray(sourceFolders).toString())
        }
        saveMetadata()
        return updated
    }

    fun setFavorite(track: LocalTrack, favorite: Boolean) { setFavorite(track.id, favorite) }
    @Synchronized internal fun containsTrack(id: String) = names.containsKey(id)
    /**
     * Unknown ids return false. If saving fails, the previous in-memory value is restored and the
     * error is rethrown.
     */
    internal fun setFavorite(id: String, favorite: Boolean): Boolean = synchronized(this) {
        if (!names.containsKey(id)) return@synchronized false
        val previous = favorites.getProperty(id)
        if (favorite) favorites.setProperty(id, "true") else favorites.remove(id)
        try { saveFavorites(); true } catch (error: Exception) {
            if (previous == null) favorites.remove(id) else favorites.setProperty(id, previous); throw error
        }
    }
    private fun save() {
    // Writes the whole title index to a temporary file, then renames it over library.properties; a
    // failed rename throws.
    val temp = File(directory, "library.properties.tmp"); temp.outputStream().use { names.store(it, null) }; if (!temp.renameTo(libraryIndex)) error("无法保存音乐库") }
    private fun saveFavorites() {
    val temp = File(directory, "favorites.properties.tmp"); temp.outputStream().use { favorites.store(it, null) }; if (!temp.renameTo(favoritesIndex)) error("无法保存收藏")
        // The flow is updated only after the rename succeeds, so observers see only saved
        // favorites.
        favoriteIds.value = favorites.stringPropertyNames().filter { favorites.getProperty(it) == "true" }.toSet() }
    private fun saveMetadata() {
    val temp = File(directory, "metadata.properties.tmp"); temp.outputStream().use { metadata.store(it, null) }
    // A failed rename throws, leaving the previous metadata file in place.
    if (!temp.renameTo(metadataIndex)) error("无法保存音频标签") }
}
