/*
 * Keeps a catalogue of remote audio tracks as one JSON document per source and rebuilds it by
 * walking SMB shares or WebDAV collections. scan walks folders breadth-first and reuses tracks
 * whose revision is unchanged from the previous document. For new or changed files it reads tags
 * through the track cache or an enrich callback. Full scans checkpoint to a pending document so an
 * interrupted scan can resume, and WebDAV scans can use a saved sync token to skip folders the
 * server reports as untouched. remember, forget and remove edit the same documents, and tracks
 * reads them all back.
 */
package com.ixvavex.android

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only identity and display fields are saved; restoreDirectRemoteTrack reads them back.
 */
internal fun RemoteTrack.directPlaybackSnapshot(): JSONObject = JSONObject()
    .put("source", source)
    .put("path", path)
    .put("title", title)
    .put("smb", smb)
    .put("artist", artist)
    .put("album", album)
    .put("revision", revision)

internal fun restoreDirectRemoteTrack(snapshot: JSONObject): RemoteTrack? {
    // A blank or missing source or path makes the snapshot unusable, so null is returned.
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
    // Ids that no longer resolve are dropped, so the returned index is recomputed within the
    // surviving list. For example, ids [a, b, c] with current c and b unresolvable give [a, c] and
    // index 1. If the current id is absent, saved is null and the index is -1.
    val resolved = buildList {
        for (i in 0 until ids.length()) resolve(ids.optString(i))?.let { add(i to it) }
    }
    return resolved.map { it.second } to resolved.indexOfFirst { it.first == saved }
}

// Up to 64 tracks before the selection and 128 after it.
internal fun <T> catalogWindow(tracks: List<T>, selected: T): List<T> {
    // Example: a selection at index 10 of 500 gives subList(0, 139), which is 10 before, the
    // selection and 128 after; a selection not in the list gives an empty list.
    val index = tracks.indexOf(selected)
    if (index < 0) return emptyList()
    return tracks.subList((index - 64).coerceAtLeast(0), (index + 129).coerceAtMost(tracks.size))
}

internal fun assetRevision(entries: List<Triple<String, String?, Long?>>): String {
    val sorted = entries.sortedBy { it.first }
    // An entry without a version cannot be fingerprinted, so a random value is returned that never
    // equals an earlier revision, and the asset always counts as changed.
    if (sorted.any { it.second == null }) return UUID.randomUUID().toString()
    // Entries are sorted by their first element before hashing, so listing order does not change
    // the SHA-256 hex digest; an empty list still hashes to a fixed value.
    return MessageDigest.getInstance("SHA-256").digest(sorted.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/**
 * Artwork candidates are the track stem plus four common names, each with four image extensions,
 * stem first, 20 names in all. Lyrics candidates are the stem with three lyric extensions, tried
 * in that order. scan lower-cases the stem and looks names up among lower-cased siblings, so
 * matching ignores case.
 */
internal fun sidecarNames(stem: String, artwork: Boolean): List<String> =
    if (artwork) listOf(stem, "cover", "folder", "front", "album")
        .flatMap { name -> listOf("jpg", "jpeg", "png", "heic").map { "$name.$it" } }
    else listOf("krc", "qrc", "lrc").map { "$stem.$it" }

class RemoteLibrary(
    private val directory: File,
    cacheDirectory: File = File(
        directory,
        "track-cache",
    ),
    cacheLimitMiB: () -> Int = { 128 },
) {
    // Holds cached tags and info per track id and revision; scan reads and writes it, and remove
    // and forget evict entries.
    internal val cache = TrackCache(cacheDirectory, cacheLimitMiB)

    private data class RemoteNode(
        val name: String,
        val path: String,
        val directory: Boolean,
        val size: Long? = null,
        val version: String? = null,
    )
    private val audio = supportedAudioExtensions
    // Stored in every document; a different set of supported extensions makes a pending scan
    // non-resumable and the saved sync token unusable.
    private val audioSignature = audio.sorted().joinToString(",")

    init {
        directory.mkdirs()
    }

    // Documents are named by the SHA-256 hex of the source string, with a .pending.json sibling
    // for a scan in progress; both are deleted after the source's cache entries are evicted.
    fun remove(source: String) {
        cache.remove(tracks().filter { it.source == source }.map { it.id })
        val name = MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray())
            .joinToString("") { "%02x".format(it) }
        File(directory, "$name.json").delete()
        File(directory, "$name.pending.json").delete()
    }

    fun remember(track: RemoteTrack) {
        val name = MessageDigest.getInstance("SHA-256")
            .digest(track.source.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val state = File(directory, "$name.json")
        val content = state.takeIf(File::isFile)?.readText()
        val existing = content?.let { decode(it).second }.orEmpty()
        // A track already present by id leaves the file untouched.
        if (existing.any { it.id == track.id }) return
        // A new file starts at tag schema 4, and an existing one keeps its recorded schema. The
        // rewritten document carries no sync token, so the next WebDAV scan lists every folder.
        val schema = content?.let { JSONObject(it).optInt("tagSchema") } ?: 4
        write(
            state,
            encode(
                track.source,
                emptyList(),
                existing + track,
                tagSchema = schema,
            ),
        )
    }

    fun forget(
        source: String,
        ids: Set<String>,
    ) {
        // An empty id set changes nothing, not even the pending file.
        if (ids.isEmpty()) return
        val name = MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val state = File(directory, "$name.json")
        if (state.isFile) {
            val decoded = decode(state.readText())
            // The rewrite uses the default tag schema 4 and carries no sync token; the pending
            // file is deleted even when no state file exists.
            write(
                state,
                encode(
                    source,
                    emptyList(),
                    decoded.second.filter { it.id !in ids },
                ),
            )
        }
        File(directory, "$name.pending.json").delete()
        cache.remove(ids.toList())
    }

    // Pending documents are excluded, and .tmp files left by write do not end in .json. A document
    // that fails to read or parse contributes nothing instead of failing the whole list.
    fun tracks(): List<RemoteTrack> =
        directory.listFiles { file ->
            file.name.endsWith(".json") &&
                !file.name.endsWith(".pending.json")
        }.orEmpty().flatMap { file ->
            runCatching {
                decode(file.readText()).second.map { track ->
                    if (track.addedAt > 0L) {
                        track
                    } else {
                        // Tracks saved without addedAt, which decodes as 0, take the state file's
                        // modification time.
                        track.copy(addedAt = file.lastModified())
                    }
                }
            }.getOrDefault(emptyList())
        }.sortedBy { it.title.lowercase() }

    fun scanWebDav(
        profile: SavedWebDav,
        onBatch: (List<RemoteTrack>) -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): List<RemoteTrack> = scanWebDav(
        profile,
        null,
        onBatch,
        onProgress,
    )

    internal fun scanWebDav(
        profile: SavedWebDav,
        subtree: String?,
        onBatch: (List<RemoteTrack>) -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): List<RemoteTrack> {
        // Both the source key and the walk root are the profile URL, matching how WebDAV accounts
        // are looked up by URL; syncCollection enables incremental scans.
        val client = com.ixvavex.android.client(profile)
        return scan(
            profile.url,
            profile.url,
            false,
            { path ->
                client.list(path).map {
                    RemoteNode(
                        it.name,
                        it.url,
                        it.directory,
                        it.size,
                        it.version,
                    )
                }
            },
            onProgress,
            onBatch,
            client::syncCollection,
            syncRoot = subtree,
            enrich = { entry, track ->
                client.audioTags(
                    entry.path,
                    entry.size,
                ) { tags ->
                    if (tags.artwork != null) {
                        // Tags with artwork are also cached under the track's info part; tags
                        // without artwork go under a fixed "remote-info" part.
                        cache.write(
                            track.id,
                            track.revision,
                            track.remoteInfoPart(),
                            encodeCachedAudio(tags),
                        )
                    } else {
                        cache.write(
                            track.id,
                            track.revision,
                            "remote-info",
                            encodeCachedAudio(tags),
                        )
                    }
                }
            },
        )
    }

    fun scanSmb(
        profile: SavedSmb,
        onBatch: (List<RemoteTrack>) -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): List<RemoteTrack> = scanSmb(
        profile,
        null,
        onBatch,
        onProgress,
    )

    // SMB scans key the document by profile id and start at profile.root. With no sync callback,
    // every folder is listed. One connection serves the whole walk and is closed afterwards.
    internal fun scanSmb(
        profile: SavedSmb,
        subtree: String?,
        onBatch: (List<RemoteTrack>) -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): List<RemoteTrack> = SmbConnection.connect(
        profile.host,
        profile.share,
        profile.user,
        profile.password,
        profile.domain,
        profile.port,
    ).use { client ->
        scan(
            profile.id,
            profile.root,
            true,
            { path ->
                client.list(path).map {
                    RemoteNode(
                        it.name,
                        it.path,
                        it.directory,
                        it.size,
                        it.version,
                    )
                }
            },
            onProgress,
            onBatch,
            syncRoot = subtree,
            enrich = { entry, _ ->
                client.open(entry.path).use { reader ->
                    readAudioTags(entry.name, reader.size) {
                            // Tags are read with random-access reads on the open file handle,
                            // which closes after each track.
                            fileOffset,
                            count,
                        ->
                        reader.readAt(fileOffset, count)
                    }
                }
            },
        )
    }

    private fun scan(
        source: String,
        root: String,
        smbSource: Boolean,
        children: (String) -> List<RemoteNode>,
        onProgress: (Int, Int) -> Unit,
        onBatch: (List<RemoteTrack>) -> Unit,
        syncChanged: ((String?) -> DavSyncReport?)? = null,
        syncRoot: String? = null,
        enrich: (RemoteNode, RemoteTrack) -> FlacTags? = { _, _ -> null },
    ): List<RemoteTrack> {
        val name = MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val state = File(directory, "$name.json")
        val pending = File(directory, "$name.pending.json")
        // A state document that fails to parse is treated as absent.
        val previousDocument =
            state.takeIf { it.isFile }?.let {
                runCatching { JSONObject(it.readText()) }.getOrNull()
            }
        // The schema recorded last time is written back only if this scan ends partial, so an
        // incomplete refresh does not claim schema 4.
        val tagSchema =
            previousDocument?.optInt(
                "tagSchema",
            ) ?: 4
        // Subtree scans are partial from the start; a failed tag read on a known track also makes
        // the result partial.
        var partial = syncRoot != null
        val previousEntries =
            previousDocument?.let {
                runCatching {
                    decode(it.toString()).second
                }.getOrNull()
            }?.associateBy { it.path }.orEmpty()
        // The subtree must equal the root or lie under it, unless the root is blank; otherwise
        // require throws IllegalArgumentException.
        require(
            syncRoot == null ||
                syncRoot == root ||
                syncRoot.startsWith("$root/") ||
                root.isBlank(),
        ) { "目录已失效，请重新选择音乐来源" }
        // Resuming applies only to full scans, and only when the pending document belongs to this
        // source and was written with schema 4 and the same audio extension set.
        val resumable =
            pending.takeIf { syncRoot == null && it.isFile }?.let {
                runCatching { JSONObject(it.readText()) }.getOrNull()
            }?.takeIf {
                it.optString("source") == source &&
                    it.optInt("tagSchema") == 4 &&
                    it.optString("audioSignature") ==
                    audioSignature
            }
        val reusableToken = previousDocument
            ?.takeIf {
                it.optInt("tagSchema") == 4 &&
                    it.optString("audioSignature") == audioSignature
            }
            ?.optString("syncToken")
            ?.takeIf(String::isNotBlank)
        // An incremental report is requested only for a fresh full scan that has a reusable token
        // and a sync callback, which only WebDAV passes.
        val sync =
            if (resumable == null &&
                syncRoot == null &&
                reusableToken != null &&
                syncChanged != null
            ) {
                syncChanged(
                    reusableToken,
                )
            } else {
                null
            }
        // Without an incremental report, a fresh full scan still calls syncChanged(null) to obtain
        // a new token. Only that token is used, since changedPaths comes from sync alone.
        val materializeSync =
            sync
                ?: if (resumable == null && syncRoot == null && syncChanged != null) {
                    syncChanged(null)
                } else {
                    null
                }
        val changedPaths = sync?.changedPaths
        // Cleared when any tag read fails, so the next scan walks every folder again.
        var newSyncToken = materializeSync?.token
        val sortedExisting =
            sortedMapOf<String, MutableList<RemoteTrack>>()
        // Previous tracks are grouped by the URI path of their folder in a sorted map, so every
        // track under a folder can be taken with one subMap.
        if (changedPaths != null) {
            val grouped = LinkedHashMap<String, MutableList<RemoteTrack>>()
            previousEntries.values.forEach { track ->
                val folder =
                    URI(
                        track.path,
                    ).path.substringBeforeLast('/')
                grouped.getOrPut(folder) {
                    mutableListOf()
                }.add(track)
            }
            sortedExisting.putAll(grouped.toSortedMap())
        }
        // Breadth-first walk: queued mirrors the queue's contents to prevent duplicate entries,
        // and visited stops a folder from being listed twice.
        val queue = ArrayDeque<String>()
        val queued = mutableSetOf<String>()
        val visited = mutableSetOf<String>()
        // Keyed by remote path and kept in insertion order; its values become the new state
        // document.
        val tagQueueByPath = LinkedHashMap<String, RemoteTrack>()
        // A subtree scan carries over every previous track outside the subtree, so those tracks
        // survive the final write.
        if (syncRoot != null) {
            tagQueueByPath += previousEntries.filterKeys {
                !inSyncRoot(
                    syncRoot,
                    it,
                )
            }
        }
        // Resuming restores the unvisited folders and the tracks already collected from the
        // pending document.
        if (resumable != null) {
            val pendingQueue = resumable.optJSONArray("queue") ?: JSONArray()
            repeat(pendingQueue.length()) { queue += pendingQueue.getString(it) }
            queued += queue
            decode(resumable.toString()).second.forEach { tagQueueByPath[it.path] = it }
        } else {
            queue += syncRoot ?: root
            queued += syncRoot ?: root
        }
        // Tracks already collected that the previous state lacks count as new and go out with the
        // first batch.
        val batch = tagQueueByPath.values
            .filterNot { previousEntries.containsKey(it.path) }
            .toMutableList()
        var folders = 0
        while (queue.isNotEmpty()) {
            val path = queue.first()
            if (!visited.add(path)) {
                queue.removeFirst()
                queued.remove(path)
                continue
            }
            val changedFolder =
                changedPaths?.let {
                    URI(path).path
                }
            // A folder is skipped when no changed path equals it, lies below it or lies above it.
            // For example, folder /music/b with only /music/a/x.flac changed keeps its own tracks
            // and those under it from the previous state without being listed. An ancestor such as
            // /music is still listed so the walk reaches /music/a.
            if (
                changedFolder != null &&
                changedPaths != null &&
                changedPaths.none {
                    it == changedFolder ||
                        it.startsWith("$changedFolder/") ||
                        changedFolder.startsWith("$it/")
                }
            ) {
                // Folder untouched by the sync report: keep its known tracks and those below it.
                sortedExisting[changedFolder]?.forEach {
                    tagQueueByPath[it.path] = it
                }
                // '0' is the character after '/', so this range holds exactly the folder keys that
                // start with "/music/b/" in that example.
                sortedExisting
                    .subMap("$changedFolder/", "${changedFolder}0")
                    .values
                    .forEach { tracks -> tracks.forEach { tagQueueByPath[it.path] = it } }
                // The skipped folder's subfolders are never enqueued, because their tracks were
                // just copied.
                queue.removeFirst()
                queued.remove(path)
                continue
            }
            val nodes = children(path)
            // Files in this folder keyed by lower-cased name, for sidecar lookup.
            val siblings =
                nodes
                    .filterNot { it.directory }
                    .associateBy { it.name.lowercase() }
            // Nodes outside the subtree are ignored, folders included.
            nodes
                .filter { inSyncRoot(syncRoot, it.path) }
                .forEach { node ->
                    if (node.directory) {
                        // A listing can include the folder itself or the root; these, and folders
                        // already queued or visited, are not enqueued.
                        if (node.path != path &&
                            node.path != root &&
                            node.path !in queued &&
                            node.path !in visited
                        ) {
                            queue += node.path
                            queued += node.path
                        }
                        return@forEach
                    }
                    // SMB nodes give a plain name, while a WebDAV file name comes from the last
                    // segment of the URL path. Its lower-cased extension must be a supported audio
                    // type.
                    val leaf =
                        if (smbSource) {
                            node.name
                        } else {
                            URI(node.path).path.substringAfterLast('/')
                        }
                    val extension = leaf.substringAfterLast('.', "").lowercase()
                    if (extension !in audio) {
                        return@forEach
                    }
                    val trackName = node.name.substringBeforeLast('.').lowercase()
                    fun sidecarNodes(
                        images: Boolean,
                    ) = sidecarNames(trackName, images).mapNotNull {
                        siblings[it]
                    }
                    val artworks = sidecarNodes(true)
                    // The first match in sidecarNames order wins, so a stem-named image beats
                    // cover.jpg.
                    val artwork = artworks.firstOrNull()
                    val lyrics =
                        sidecarNames(trackName, false).firstNotNullOfOrNull { siblings[it] }
                    // Every matching image feeds the revision, each prefixed with its position, so
                    // adding, removing or reordering images changes it.
                    val artworkRevision =
                        "covers-v2:" +
                            assetRevision(
                                artworks.mapIndexed { index, node ->
                                    Triple("${index}:${node.path}", node.version, node.size)
                                },
                            )
                    // At most one lyrics file counts; with none, the revision is the fixed hash of
                    // an empty list.
                    val lyricsRevision =
                        assetRevision(
                            listOfNotNull(lyrics).map {
                                Triple(
                                    it.path,
                                    it.version,
                                    it.size,
                                )
                            },
                        )
                    // An entry already collected in this run, either resumed or carried over,
                    // takes precedence over the previous state.
                    val existingTrack = tagQueueByPath[node.path] ?: previousEntries[node.path]
                    // Version and size form the revision, e.g. "v1:4096". A node without a version
                    // gets a random revision that never matches, so its tags are read again on
                    // every scan.
                    val revision =
                        node.version?.let { "$it:${node.size}" } ?: UUID.randomUUID().toString()
                    // The first-seen time is kept from the existing track; only new tracks get the
                    // current time.
                    val candidate =
                        RemoteTrack(
                            source = source,
                            path = node.path,
                            title = node.name.substringBeforeLast('.'),
                            smb = smbSource,
                            addedAt = existingTrack?.addedAt?.takeIf { it > 0L }
                                ?: System.currentTimeMillis(),
                            revision = revision,
                            artworkPath = artwork?.path,
                            lyricsPath = lyrics?.path,
                            artworkRevision = artworkRevision,
                            lyricsRevision = lyricsRevision,
                        )
                    val unchanged = existingTrack?.revision == revision
                    // Existing tags count as current if the track was collected in this run or the
                    // previous document used schema 4.
                    val currentMetadata =
                        tagQueueByPath.containsKey(node.path) ||
                            previousDocument?.optInt(
                                "tagSchema",
                            ) == 4
                    // An unchanged file keeps its tags and only refreshes its sidecar paths and
                    // revisions.
                    if (unchanged && currentMetadata) {
                        tagQueueByPath[node.path] =
                            existingTrack?.copy(
                                artworkPath = artwork?.path,
                                lyricsPath = lyrics?.path,
                                artworkRevision = artworkRevision,
                                lyricsRevision = lyricsRevision,
                            ) ?: candidate
                        return@forEach
                    }
                    var failed = false
                    val tags =
                        try {
                            // Tags are looked up in the cache by id and revision before enrich is
                            // called, and a fresh result is cached under the same key.
                            cache.read(
                                candidate.id,
                                revision,
                                "remote-tags-v4",
                            )
                                ?.let(::decodeCachedTags)
                                ?: enrich(node, candidate).also {
                                    cache.write(
                                        candidate.id,
                                        revision,
                                        "remote-tags-v4",
                                        encodeCachedTags(it),
                                    )
                                }
                        } catch (e: Exception) {
                            failed = true
                            null
                        }
                    // On failure, a known track is kept unchanged and the scan is marked partial.
                    // A new track is kept with a null revision, so the next scan treats it as
                    // changed. In both cases the sync token is dropped.
                    if (failed) {
                        if (existingTrack != null) {
                            partial = true
                        }
                        tagQueueByPath[node.path] =
                            existingTrack ?: candidate.copy(revision = null)
                        newSyncToken = null
                    } else {
                        tagQueueByPath[node.path] =
                            candidate.copy(
                                title = tags?.title ?: candidate.title,
                                artist = tags?.artist,
                                album = tags?.album,
                                albumArtist = tags?.albumArtist,
                                year = tags?.year,
                                discNumber = tags?.discNumber ?: 0,
                                trackNumber = tags?.trackNumber ?: 0,
                            )
                    }
                    // Only tracks absent from both this run and the previous state are reported
                    // through onBatch.
                    if (existingTrack == null) {
                        batch += tagQueueByPath.getValue(node.path)
                    }
                }
            queue.removeFirst()
            queued.remove(path)
            folders += 1
            // Full scans checkpoint after the first folder, after every 25th folder and after the
            // last one. Each checkpoint saves the remaining queue and the collected tracks, so a
            // restart can resume. onBatch fires only at these points, so subtree scans never call
            // it.
            if (syncRoot == null &&
                (folders == 1 || folders % 25 == 0 || queue.isEmpty())
            ) {
                write(pending, encode(source, queue, tagQueueByPath.values))
                if (batch.isNotEmpty()) {
                    onBatch(batch.toList())
                    batch.clear()
                }
            }
            // Reports the number of folders finished so far and the number still queued.
            onProgress(folders, queue.size)
        }
        // The final document records schema 4 unless the scan was partial, in which case the
        // earlier schema is kept.
        write(
            state,
            encode(source, emptyList(), tagQueueByPath.values, newSyncToken, if (partial) tagSchema else 4),
        )
        pending.delete()
        // Cache entries of tracks that disappeared are evicted. The result holds only tracks
        // inside the subtree, sorted by lower-cased title.
        cache.remove(previousEntries.values.filter { !tagQueueByPath.containsKey(it.path) }.map { it.id })
        return tagQueueByPath.values
            .filter { inSyncRoot(syncRoot, it.path) }
            .sortedBy { it.title.lowercase() }
    }

    // A null or empty root matches everything. Otherwise only paths strictly below it match: root
    // /m/a matches /m/a/x.mp3 but neither /m/ab/x.mp3 nor /m/a itself.
    private fun inSyncRoot(
        syncRoot: String?,
        path: String,
    ): Boolean = syncRoot == null ||
        path.startsWith(
            "$syncRoot/",
        ) ||
        syncRoot.isEmpty()

    // State and pending documents share this layout, and the queue is empty for state. Null fields
    // such as artist or syncToken are left out, because JSONObject.put with a null value removes
    // the key.
    private fun encode(
        source: String,
        queue: Iterable<String>,
        tracks: Collection<RemoteTrack>,
        syncToken: String? = null,
        tagSchema: Int = 4,
    ): String =
        JSONObject()
            .put("source", source)
            .put("queue", JSONArray(queue.toList()))
            .put("tagSchema", tagSchema)
            .put("audioSignature", audioSignature)
            .put("syncToken", syncToken)
            .put(
                "tracks",
                JSONArray().also {
                    tracks.forEach { track ->
                        it.put(
                            JSONObject()
                                .put("path", track.path)
                                .put("title", track.title)
                                .put(
                                    "smb",
                                    track.smb,
                                ).put(
                                    "addedAt",
                                    track.addedAt,
                                ).put("artist", track.artist)
                                .put("album", track.album)
                                .put("revision", track.revision)
                                .put(
                                    "assetsRevision",
                                    track.assetsRevision,
                                ).put("artworkPath", track.artworkPath)
                                .put("lyricsPath", track.lyricsPath)
                                .put("artworkRevision", track.artworkRevision)
                                .put("lyricsRevision", track.lyricsRevision)
                                .put("albumArtist", track.albumArtist)
                                .put("year", track.year)
                                .put("discNumber", track.discNumber)
                                .put("trackNumber", track.trackNumber),
                        )
                    }
                },
            ).toString()

    // source, tracks, and each entry's path, smb and title are required, and a missing one throws
    // JSONException. Optional strings come back null when blank; artist and album also come back
    // null when they hold the text "null".
    private fun decode(content: String): Pair<String, List<RemoteTrack>> {
        val document =
            JSONObject(
                content,
            )
        val source = document.getString("source")
        val entries = document.getJSONArray("tracks")
        return source to
            (
                0 until entries.length()
            ).map { entries.getJSONObject(it) }.map { entry ->
                val path = entry.getString("path")
                val smb = entry.getBoolean("smb")
                val track =
                    RemoteTrack(
                        source = source,
                        path = path,
                        title = entry.getString("title"),
                        smb = smb,
                        addedAt = entry.optLong("addedAt"),
                        artist = entry.optString("artist").takeUnless { it.isBlank() || it == "null" },
                        album = entry.optString("album").takeUnless { it.isBlank() || it == "null" },
                        revision = entry.optString("revision").takeIf(String::isNotBlank),
                        assetsRevision = entry.optString("assetsRevision").takeIf(String::isNotBlank),
                        artworkPath = entry.optString("artworkPath").takeIf(String::isNotBlank),
                        lyricsPath = entry.optString("lyricsPath").takeIf(String::isNotBlank),
                        artworkRevision = entry.optString("artworkRevision").takeIf(String::isNotBlank),
                        lyricsRevision = entry.optString("lyricsRevision").takeIf(String::isNotBlank),
                        albumArtist = entry.optString("albumArtist").takeIf(String::isNotBlank),
                        year = entry.optString("year").takeIf(String::isNotBlank),
                        discNumber = entry.optInt("discNumber"),
                        trackNumber = entry.optInt("trackNumber"),
                    )
                track
            }
    }

    private fun write(
        target: File,
        content: String,
    ) {
        // Content goes to a sibling .tmp file first and is then renamed over the target, so an
        // interrupted write leaves the old file in place. A failed rename throws
        // IllegalStateException.
        val temporary = File(target.path + ".tmp")
        temporary.writeText(content)
        check(
            temporary.renameTo(
                target,
            ),
        ) { "无法保存扫描进度" }
    }
}
