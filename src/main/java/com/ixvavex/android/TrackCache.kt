/*
 * Stores small per-track byte blobs (audio info, tags, lyrics, cover thumbnails) as files named by
 * SHA-256 digests of the track id and of revision plus part, so a new revision maps to a new file.
 * load() is the central path: under a striped lock it reads an entry and checks it with a caller
 * validator. Otherwise it runs a fetch and writes the result back, unless clear() ran in between.
 * The top-level helpers differ only in part name, validator and fetch source (local file, SMB or
 * WebDAV). An empty array is a cached "nothing found" that callers turn into null.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The write counter, clear generation and lock stripes live in the companion, so every instance in
 * the process shares them. limitMiB is read only when prune() runs, so a settings change applies
 * at the next prune.
 */
class TrackCache(
    private val directory: File,
    private val limitMiB: () -> Int = { 128 }
) {
    // Gives null when the entry exceeds MAX_PART_BYTES or reading throws, since runCatching
    // swallows IO errors. A hit refreshes the modification time, which prune() uses as its recency
    // order, so entries that are read stay alive.
    fun read(id: String, revision: String?, part: String): ByteArray? {
        val file = file(id, revision, part)
        return runCatching {
            file.takeIf { it.length() <= MAX_PART_BYTES }?.readBytes()
                ?.also { file.setLastModified(System.currentTimeMillis()) }
        }.getOrNull()
    }

    // Oversized data is dropped silently. Bytes go to a temp file in the same directory first and
    // are then renamed onto the entry name, so the entry is replaced by one rename instead of
    // being written in place.
    fun write(id: String, revision: String?, part: String, data: ByteArray) {
        if (data.size > MAX_PART_BYTES) return
        runCatching {
            directory.mkdirs()
            val temporary = File.createTempFile("track-", ".tmp", directory)
            try {
                temporary.writeBytes(data)
                // Only renames that succeed count. Every 128th one across all instances triggers
                // prune(), for example the 128th and the 256th write.
                if (temporary.renameTo(file(id, revision, part)) && writes.incrementAndGet() % 128 == 0) prune()
            } finally {
                // After a successful rename the temp path is gone and this delete does nothing;
                // after a failed write or rename it removes the leftover temp file.
                temporary.delete()
            }
        }
    }

    // Returns cached bytes if they are present and accepted, else the fetch result. An empty array
    // skips valid on both sides, so callers can cache a negative result. If fetch throws, returns
    // null or returns data that fails valid, the result is null and nothing is written.
    fun load(
        id: String,
        revision: String?,
        part: String,
        valid: (ByteArray) -> Boolean = { true },
        fetch: () -> ByteArray?
    ): ByteArray? {
        val key = file(id, revision, part)
        // The stripe comes from the entry file name: hashCode masked to non-negative, then taken
        // modulo 64. Unrelated entries can share a stripe, and fetch runs while the lock is held,
        // so a slow fetch delays other loads on the same stripe.
        val lock = locks[(key.name.hashCode() and Int.MAX_VALUE) % locks.size]
        // Striped lock: concurrent loads of the same entry read, fetch and
        // write it one at a time.
        return synchronized(lock) {
            read(id, revision, part)?.takeIf { it.isEmpty() || valid(it) } ?: run {
                val starting = generation.get()
                val data = runCatching { fetch() }.getOrNull()?.takeIf { it.isEmpty() || valid(it) }
                // clear() may have run while this fetch was in flight; don't
                // write back data that has been erased.
                if (data != null && starting == generation.get()) {
                    write(id, revision, part, data)
                }
                data
            }
        }
    }

    // Covers live under the sidecar-cover-v2 part and are accepted only if non-empty and decodable
    // as artwork. On a miss, a decodable entry under the older sidecar-cover part is copied
    // forward in place of calling fetch. An empty fetch result is still stored as a miss, but it
    // is returned as null.
    fun loadSidecarCover(id: String, revision: String?, fetch: () -> ByteArray?): ByteArray? =
        load(
            id,
            revision,
            "sidecar-cover-v2",
            valid = { it.isNotEmpty() && decodeArtworkPreview(it) != null }
        ) {
            read(id, revision, "sidecar-cover")?.takeIf { it.isNotEmpty() && decodeArtworkPreview(it) != null } ?: fetch()
        }?.takeIf { it.isNotEmpty() }

    // Matches only .track names, so temp files and album cover files are skipped. A missing or
    // unreadable directory yields an empty list.
    fun files(): List<File> = directory.listFiles { file -> file.name.endsWith(".track") }?.toList() ?: emptyList()

    fun clear() {
        // Fetches already in flight must not write anything back once the
        // cache has been cleared.
        generation.incrementAndGet()
        files().forEach(File::delete)
    }

    /** Deletes the cached parts of the given track ids. */
    fun remove(ids: Collection<String>) {
        if (ids.isEmpty()) return
        // Entry names begin with the hex digest of the id, followed by '-'. Hex contains no '-',
        // so the prefix before the first '-' identifies the track.
        val hashes = ids.mapTo(HashSet(), ::digest)
        files().filter { it.name.substringBefore('-') in hashes }.forEach(File::delete)
    }

    // Walks track entries and the album cover files in the parent directory newest-first. It keeps
    // each file while the running total fits the limit and deletes any file that would exceed it.
    // Each file counts as at least 4096 bytes, so a 64 MiB limit keeps at most 16384 small files.
    // A large file that does not fit is deleted, even though smaller and older files after it may
    // still be kept.
    fun prune() {
        val files = (files() + albumCacheFiles(directory.parentFile)).sortedByDescending { it.lastModified() }
        var used = 0L
        val limit = limitMiB().toLong() * 1024L * 1024L
        files.forEach { file ->
            val size = maxOf(file.length(), 4096L)
            if (used + size <= limit) used += size else file.delete()
        }
    }

    // Lowercase hex of SHA-256, 64 characters long.
    private fun digest(key: String): String = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        .joinToString("") { "%02x".format(it) }
    // A null revision hashes the same as an empty one. The NUL separator keeps revision "a" with
    // part "bc" distinct from revision "ab" with part "c".
    private fun file(id: String, revision: String?, part: String) = File(directory, "${digest(id)}-${digest("${revision.orEmpty()}\u0000$part")}.track")

    companion object {
        // 10 MiB is 10485760 bytes; larger parts are neither written nor read.
        private const val MAX_PART_BYTES = 10 * 1024 * 1024
        private val writes = AtomicInteger()
        private val generation = AtomicLong()
        // Sixty-four lock stripes, shared by every instance.
        private val locks = Array(64) { Any() }
        /** Revision string built from the file's modification time and length. */
        fun version(file: File): String = "${file.lastModified()}:${file.length()}"
    }
}

/**
 * Fifteen minutes (900000 ms): how long cachedRemoteInfo trusts an entry that has no artwork
 * before probing again.
 */
private const val REMOTE_ARTWORK_RETRY_MS = 15 * 60_000L

/**
 * Builds a new instance on each call. Because shared state sits in the companion, separate
 * instances still coordinate locks, prune counting and clear generations.
 */
fun trackCache(context: Context): TrackCache =
    TrackCache(File(context.cacheDir, "track-metadata")) { resourceCacheLimit(context) }

/**
 * A missing setting gives 128. Stored values are clamped, so 32 becomes 64 and 1000 becomes 512.
 */
fun resourceCacheLimit(context: Context): Int =
    context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("resourceCacheMiB", 128).coerceIn(64, 512)

/**
 * Album cover files sit beside the track cache directory and are pruned together with track
 * entries. A null or unreadable directory gives an empty list.
 */
fun albumCacheFiles(directory: File?) = directory
    ?.listFiles { it.isFile && it.name.startsWith("album-") && it.extension == "cover" }
    ?.toList().orEmpty()

/**
 * The revision is the file's modification time and length, so editing the file invalidates the
 * entry. If the file is gone or inspection found neither a source nor a duration, nothing is
 * cached, but the inspected result still comes back through fallback. The final artwork prefers
 * the manual file, then the cached thumbnail, then a sidecar cover.
 */
fun cachedLocalInfo(context: Context, track: LocalTrack, manual: File? = null): AudioInfo {
    val cache = trackCache(context)
    var fallback: AudioInfo? = null
    val cached = cache.load(track.id, TrackCache.version(track.file), "local-info", { decodeCachedAudio(it) != null }) {
        val info = AudioInspector.read(track)
        fallback = info
        // Returning null skips the write. The placeholder source together with a missing duration
        // marks an inspection that learned nothing.
        if (!track.file.isFile || (info.source == "未知" && info.durationMs == null)) return@load null
        // Stores a JPEG thumbnail instead of the full embedded picture; if thumbnailing fails, the
        // entry has no art.
        encodeCachedAudio(info.copy(artwork = info.artwork?.let(::cachedThumbnail)))
    }?.let(::decodeCachedAudio) ?: fallback ?: AudioInfo("未知", track.artist, track.album, null)
    return cached.copy(artwork = selectArtwork(manual, cached.artwork) ?: cachedLocalCover(context, track))
}

/**
 * Putting a null value in a JSONObject removes the key, so absent fields are left out rather than
 * stored as null. Artwork is stored as Base64 without line breaks.
 */
fun encodeCachedAudio(info: AudioInfo, artworkRetryAt: Long? = null) = JSONObject()
    .put("source", info.source).put("artist", info.artist).put("album", info.album)
    .put("duration", info.durationMs).put("title", info.title).put("artworkRetryAt", artworkRetryAt)
    .put("art", info.artwork?.let { Base64.encodeToString(it, Base64.NO_WRAP) }).toString().toByteArray()

/**
 * Malformed JSON, a missing source, or art that does not decode as an image (check throws inside
 * runCatching) all give null. The load() validators therefore reject such entries and refetch.
 * Blank strings and non-positive durations become null.
 */
private fun decodeCachedAudio(bytes: ByteArray) = runCatching {
    val json = JSONObject(bytes.decodeToString())
    val art = json.optString("art").takeIf(String::isNotBlank)?.let { Base64.decode(it, Base64.DEFAULT) }
    art?.let { check(decodeArtworkPreview(it) != null) }
    AudioInfo(
        json.getString("source"),
        json.optString("artist").takeIf(String::isNotBlank),
        json.optString("album").takeIf(String::isNotBlank),
        art,
        json.optLong("duration").takeIf { it > 0 },
        json.optString("title").takeIf(String::isNotBlank),
    )
}.getOrNull()

/**
 * Rejects input over 10,000,000 bytes before decoding, then re-encodes the preview bitmap as JPEG
 * at quality 88. Gives null if decoding or compression fails.
 */
fun cachedThumbnail(data: ByteArray): ByteArray? {
    if (data.size > 10_000_000) return null
    val bitmap = decodeArtworkPreview(data) ?: return null
    val output = ByteArrayOutputStream()
    return if (bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)) output.toByteArray() else null
}

/**
 * Missing lyrics are cached as an empty array, so the file is not re-read until its version
 * changes; the caller sees null.
 */
fun cachedLocalLyrics(context: Context, id: String, file: File): ByteArray? =
    trackCache(context).load(id, TrackCache.version(file), "embedded-lyrics") {
        EmbeddedLyrics.read(file)?.toByteArray() ?: ByteArray(0)
    }?.takeIf(ByteArray::isNotEmpty)

/**
 * Null tags encode as an empty object, which decodes to a FlacTags with all fields null and zero
 * numbers rather than to null, so an untagged track is still cached.
 */
fun encodeCachedTags(tags: FlacTags?) =
    JSONObject().put("title", tags?.title).put("artist", tags?.artist).put("album", tags?.album)
        .put("lyrics", tags?.lyrics).put("albumArtist", tags?.albumArtist).put("year", tags?.year)
        .put("discNumber", tags?.discNumber).put("trackNumber", tags?.trackNumber).toString().toByteArray()

/**
 * Missing numbers decode as 0 through optInt, and blank strings become null. The result is null
 * only when the JSON is malformed or the constructor throws.
 */
fun decodeCachedTags(data: ByteArray): FlacTags? = runCatching {
    val json = JSONObject(data.decodeToString())
    FlacTags(
        json.optString("title").takeIf(String::isNotBlank),
        json.optString("artist").takeIf(String::isNotBlank),
        json.optString("album").takeIf(String::isNotBlank),
        json.optString("lyrics").takeIf(String::isNotBlank),
        json.optString("albumArtist").takeIf(String::isNotBlank),
        json.optString("year").takeIf(String::isNotBlank),
        json.optInt("discNumber"),
        json.optInt("trackNumber"),
    )
}.getOrNull()

/**
 * Reads tags from a matching offline copy if one exists. Otherwise it reads over SMB or WebDAV
 * using the credential whose id or url equals track.source. Without a credential, nothing is
 * cached.
 */
fun cachedRemoteTags(context: Context, track: RemoteTrack): FlacTags? =
    trackCache(context).load(track.id, track.revision, "remote-tags-v4", { decodeCachedTags(it) != null }) {
        val readBytes = when (val local = LocalLibrary(File(context.filesDir, "music")).matchingOffline(track)) {
        null -> if (track.smb) {
            val credential = SmbCredentials(context).all().firstOrNull { it.id == track.source } ?: return@load null
            SmbConnection.connect(credential.host, credential.share, credential.user, credential.password, credential.domain, credential.port).use { connection ->
                connection.open(track.path).use { reader -> readAudioTags(track.path, reader.size, reader::readAt) }
            }
        } else {
            val credential = WebDavCredentials(context).all().firstOrNull { it.url == track.source } ?: return@load null
            client(credential).audioTags(track.path, null)
        }
        else -> RandomAccessFile(local.file, "r").use { reader ->
            readAudioTags(local.file.name, reader.length()) { position, size ->
                reader.seek(position)
                ByteArray(size).also(reader::readFully)
            }
        }
    }
        encodeCachedTags(readBytes)
    }?.let(::decodeCachedTags)

/**
 * Artwork goes through loadSidecarCover. Lyrics use the sidecar-lyrics part, validated with
 * KaraokeDecoder. With allowFetch false, only cached entries can come back. An empty array caches
 * a miss; it is produced when the revision says no sidecar exists and when the fetch returns null.
 */
fun cachedSidecar(context: Context, track: RemoteTrack, artwork: Boolean, allowFetch: Boolean = true): ByteArray? {
    val cache = trackCache(context)
    val revisionKey = track.sidecarRevision(artwork)
    // True only for artwork whose revision has the covers-v2 prefix. In that case a null
    // artworkPath is taken as "no cover" without probing.
    val coverIndexKey = artwork && revisionKey?.startsWith("covers-v2:") == true
    // Without a sidecar revision the cache key changes every minute.
    val revision = revisionKey ?: "browse:${track.revision}:${System.currentTimeMillis() / 60_000}"
    if (artwork) {
        // For WebDAV tracks with a covers-v2 revision and an artwork path, the key is the source
        // instead of the track id. Tracks from that source then share one cover entry for the same
        // revision.
        return cache.loadSidecarCover(
            if (!track.smb && track.artworkPath != null && coverIndexKey) "dav-cover:${track.source}" else track.id,
            revision
        ) {
            if (!allowFetch) return@loadSidecarCover null
            val path = if (artwork) track.artworkPath else track.lyricsPath
            // Example: with a covers-v2 revision and a null artworkPath, this returns an empty
            // array at once and caches a miss without connecting.
            if (path == null && (coverIndexKey || (!artwork && revisionKey != null))) return@loadSidecarCover ByteArray(0)
            val raw = if (track.smb) {
                val credential = SmbCredentials(context).all().firstOrNull { it.id == track.source } ?: return@loadSidecarCover null
                SmbConnection.connect(credential.host, credential.share, credential.user, credential.password, credential.domain, credential.port).use { connection ->
                    when {
                        // Passing cachedThumbnail means the stored cover is already a thumbnail.
                        artwork -> SmbSidecar.artwork(connection, track.path, path, ::cachedThumbnail)
                        path != null -> SmbSidecar.read(connection, path, 512 * 1024L)
                        else -> SmbSidecar.lyrics(connection, track.path)
                    }
                }
            } else {
                val credential = WebDavCredentials(context).all().firstOrNull { it.url == track.source } ?: return@loadSidecarCover null
                val dav = client(credential)
                when {
                    artwork -> WebDavSidecar.artwork(dav, track.path, path, ::cachedThumbnail)
                    path != null -> WebDavSidecar.read(dav, path, 512 * 1024L)
                    else -> WebDavSidecar.lyrics(dav, track.path)
                }
            }
            // A failed or empty read is cached as an empty array, meaning a miss for this
            // revision.
            raw ?: ByteArray(0)
        }
    }
    // Lyrics are accepted only if KaraokeDecoder parses them into something non-empty. A parse
    // exception counts as invalid and forces a refetch.
    return cache.load(track.id, revision, "sidecar-lyrics", { runCatching { KaraokeDecoder.parse(it).isNotEmpty() }.getOrDefault(false) }) {
        if (!allowFetch) return@load null
        val path = if (artwork) track.artworkPath else track.lyricsPath
        if (path == null && (coverIndexKey || (!artwork && revisionKey != null))) return@load ByteArray(0)
        val raw = if (track.smb) {
            val credential = SmbCredentials(context).all().firstOrNull { it.id == track.source } ?: return@load null
            SmbConnection.connect(credential.host, credential.share, credential.user, credential.password, credential.domain, credential.port).use { connection ->
                when {
                    artwork -> SmbSidecar.artwork(connection, track.path, path, ::cachedThumbnail)
                    // A known lyrics path is read with a cap of 512 KiB (524288 bytes). Without a
                    // path, the lyrics helper is given only the track path.
                    path != null -> SmbSidecar.read(connection, path, 512 * 1024L)
                    else -> SmbSidecar.lyrics(connection, track.path)
                }
            }
        } else {
            val credential = WebDavCredentials(context).all().firstOrNull { it.url == track.source } ?: return@load null
            val dav = client(credential)
            when {
                artwork -> WebDavSidecar.artwork(dav, track.path, path, ::cachedThumbnail)
                path != null -> WebDavSidecar.read(dav, path, 512 * 1024L)
                else -> WebDavSidecar.lyrics(dav, track.path)
            }
        }
        raw ?: ByteArray(0)
    }?.takeIf(ByteArray::isNotEmpty)
}

/**
 * WebDAV FLAC files use their own part name, separate from the generic remote info part; both
 * carry the v3 suffix.
 */
fun RemoteTrack.remoteInfoPart() =
    if (smb || !path.endsWith(".flac", true)) "remote-info-cover-v3" else "remote-info-flac-cover-v3"

/**
 * Reads info stored under older part names. WebDAV FLAC tries the v2 FLAC part and then plain
 * remote-info; other tracks read remote-info.
 */
private fun TrackCache.legacyRemoteInfo(track: RemoteTrack) =
    if (!track.smb && track.path.endsWith(".flac", true)) {
        read(track.id, track.revision, "remote-info-flac-cover-v2")?.let(::decodeCachedAudio)
            ?: read(track.id, track.revision, "remote-info")?.let(::decodeCachedAudio)
    } else null ?: read(track.id, track.revision, "remote-info")?.let(::decodeCachedAudio)

/**
 * Never fetches: returns info from the current part, otherwise legacy info, otherwise null.
 */
fun cacheOnlyRemoteInfo(context: Context, track: RemoteTrack): AudioInfo? {
    val cache = trackCache(context)
    return cache.read(track.id, track.revision, track.remoteInfoPart())?.let(::decodeCachedAudio)
        ?: cache.legacyRemoteInfo(track)
}

/**
 * The validator accepts an entry only if it has artwork or its artworkRetryAt is still ahead, so
 * entries without art expire. The fetch tries, in order: reusing earlier info with art (non-FLAC
 * only), an offline copy's embedded art, WebDAV FLAC parsing, MediaMetadataRetriever, then an ID3
 * cover probe. fallback keeps the best info seen, so a failed fetch still returns something.
 */
fun cachedRemoteInfo(context: Context, track: RemoteTrack): AudioInfo? {
    val cache = trackCache(context)
    val part = track.remoteInfoPart()
    var fallback: AudioInfo? = null
    return cache.load(track.id, track.revision, part, { bytes ->
        val cached = decodeCachedAudio(bytes)
        // Example: an entry without art written at time T carries T+900000. A load at T+600000
        // accepts it; a load at T+900001 refetches.
        cached?.let {
            it.artwork != null ||
                JSONObject(bytes.decodeToString()).optLong("artworkRetryAt") > System.currentTimeMillis()
        } == true
    }) {
        // Reads the rejected entry directly, so info from an expired entry without art still
        // serves as fallback.
        val previous = cache.read(track.id, track.revision, part)?.let(::decodeCachedAudio) ?: cache.legacyRemoteInfo(track)
        fallback = previous
        val webDavFlac = !track.smb && track.path.endsWith(".flac", true)
        // Earlier info with art can only reach this point from a legacy part, so this copies it
        // into the current part.
        previous?.takeIf { !webDavFlac && it.artwork != null }?.let { return@load encodeCachedAudio(it) }
        val local = LocalLibrary(File(context.filesDir, "music")).matchingOffline(track)
        // An offline copy with embedded art settles the result. Otherwise its info becomes
        // fallback only if nothing earlier exists and it found a source or a duration.
        if (local != null) AudioInspector.read(local.copy(artist = null, album = null)).let { localInfo ->
            localInfo.artwork?.let(::cachedThumbnail)?.let { return@load encodeCachedAudio(localInfo.copy(artwork = it)) }
            if (fallback == null && (localInfo.source != "未知" || localInfo.durationMs != null)) {
                fallback = localInfo.copy(artwork = null)
            }
        }
        if (webDavFlac) {
            val credential = WebDavCredentials(context).all().firstOrNull { it.url == track.source } ?: return@load null
            runCatching { webDavFlacInfo(client(credential), track.path) }.getOrNull()?.let {
                return@load it.audio.encodeCachedAudioWithProbe()
            }
        }
        // The source label joins MIME type and bitrate: "audio/mpeg" with 320000 gives "audio/mpeg
        // · 320 kb/s". If neither is known, the placeholder is used.
        val inspected = inspectRemoteAudio(context, track) { retriever ->
            val rate = listOfNotNull(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                    ?.toLongOrNull()?.takeIf { it > 0 }?.let { "${it / 1_000} kb/s" },
            ).joinToString(" · ").ifBlank { "未知" }
            AudioInfo(
                rate,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.embeddedPicture?.let(::cachedThumbnail),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.takeIf { it > 0 },
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            )
        }
        // Art from the retriever wins; without it, an ID3 cover probe is tried.
        val embeddedCover = inspected?.artwork ?: inspectRemoteId3Cover(context, track)
        val info = inspected ?: fallback
        when {
            // Info without a cover is stamped with a retry time. A cover without any info yields a
            // minimal record with the placeholder source.
            info != null -> info.copy(artwork = embeddedCover ?: info.artwork).encodeCachedAudioWithProbe()
            embeddedCover != null -> encodeCachedAudio(AudioInfo("未知", track.artist, track.album, embeddedCover))
            else -> null
        }
    }?.let(::decodeCachedAudio) ?: fallback
}

// Entries without artwork are probed again once the retry time has passed.
private fun AudioInfo.encodeCachedAudioWithProbe() = encodeCachedAudio(
    this,
    artworkRetryAt = if (artwork == null) System.currentTimeMillis() + REMOTE_ARTWORK_RETRY_MS else null,
)

/**
 * Returns null without touching the cache when there is no artwork path and the track lacks a
 * folder or source key, or is an offline copy. Candidates come from the caller or from a document
 * tree walk. Each is read up to 2 MiB (2097152 bytes) and thumbnailed.
 */
fun cachedLocalCover(context: Context, track: LocalTrack, candidates: List<String>? = null): ByteArray? {
    if (track.artworkPath == null && (track.folder == null || track.sourceKey == null || track.offlineCopy == true)) {
        return null
    }
    return trackCache(context).loadSidecarCover(track.id, track.sidecarRevision(true)) {
        firstReadableCover(track.artworkPath, { candidates ?: context.sidecarArtworkCandidates(track) }) {
            context.readLocalSidecar(it, 2 * 1024 * 1024)?.let(::cachedThumbnail)
        } ?: ByteArray(0)
    }
}

/**
 * Treats the source key as "authority:documentId" and checks the authority against the last picked
 * tree. It walks the folder segments after the first, then lists the sibling files. It returns
 * tree URIs for siblings whose lowercase name appears in sidecarNames for the track's lowercase
 * stem. Any missing piece gives an empty list.
 */
private fun Context.sidecarArtworkCandidates(track: LocalTrack): List<String> {
    val folder = track.folder ?: return emptyList(); val sourceKey = track.sourceKey ?: return emptyList()
    val prefs = getSharedPreferences("localFolders", Context.MODE_PRIVATE)
    val tree = prefs.getString("last", null)?.let(Uri::parse) ?: return emptyList()
    if (!sourceKey.startsWith("${tree.authority}:")) return emptyList()
    val target = sourceKey.substringAfter(':'); var parent = DocumentsContract.getTreeDocumentId(tree)
    // Walk down the tree one folder segment at a time.
    folder.split('/').drop(1).forEach { part ->
        parent = listChildren(tree, parent).firstOrNull { it.third && it.second == part }?.first ?: return emptyList()
    }
    val children = listChildren(tree, parent).filterNot { it.third }
    val source = children.firstOrNull { it.first == target } ?: return emptyList()
    // If two siblings differ only by case, the later row wins.
    val names = children.associate { it.second.lowercase() to it.first }
    val stem = source.second.substringBeforeLast('.').lowercase()
    return sidecarNames(stem, true).mapNotNull { name ->
        names[name]?.let { DocumentsContract.buildDocumentUriUsingTree(tree, it).toString() }
    }
}

/**
 * Yields (documentId, displayName, isDirectory) in projection order. Rows with a null display name
 * are skipped, and a null cursor throws through checkNotNull.
 */
private fun Context.listChildren(tree: Uri, parent: String) = checkNotNull(contentResolver.query(
    DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent),
    arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE),
    null, null, null,
)).use { cursor ->
    generateSequence { if (cursor.moveToNext()) cursor else null }
        .mapNotNull { row -> row.getString(1)?.let { Triple(row.getString(0), it, row.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) } }
        .toList()
}

/**
 * Shares the sidecar-lyrics part with remote tracks. A null path, or a read that returns null,
 * caches nothing, so the next call reads again.
 */
fun cachedLocalLyricsSidecar(context: Context, id: String, revision: String?, path: String?): ByteArray? {
    path ?: return null
    return trackCache(context).load(id, revision, "sidecar-lyrics", { runCatching { KaraokeDecoder.parse(it).isNotEmpty() }.getOrDefault(false) }) {
        context.readLocalSidecar(path, 512 * 1024)
    }?.takeIf(ByteArray::isNotEmpty)
}

/**
 * Reads 8 KiB chunks until end of stream or until the output passes limit. At most limit + 8192
 * bytes are read. Empty or over-limit content gives null; for example, a 600000-byte file with a
 * 524288 limit returns null.
 */
private fun Context.readLocalSidecar(path: String, limit: Int): ByteArray? =
    contentResolver.openInputStream(Uri.parse(path))?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (output.size() <= limit) {
            val read = input.read(buffer)
            if (read <= 0) break
            output.write(buffer, 0, read)
        }
        output.toByteArray().takeIf { it.size in 1..limit }
    }
