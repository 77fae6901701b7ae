package com.ixvavex.android

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class TrackCache(
    private val directory: File,
    private val limitMiB: () -> Int = { 128 }
) {
    fun read(id: String, revision: String?, part: String): ByteArray? {
        val file = file(id, revision, part)
        return runCatching {
            // Oversized files count as a miss, and a hit refreshes the modification time so
            // prune() keeps recently read parts.
            file.takeIf { it.length() <= MAX_PART_BYTES }?.readBytes()
                ?.also { file.setLastModified(System.currentTimeMillis()) }
        }.getOrNull()
    }

    fun write(id: String, revision: String?, part: String, data: ByteArray) {
        if (data.size > MAX_PART_BYTES) return
        runCatching {
            directory.mkdirs()
            val temporary = File.createTempFile("track-", ".tmp", directory)
            try {
                temporary.writeBytes(data)
                // The temp file is renamed into place so readers never see a partial file. Every
                // 128th successful write across all instances triggers prune().
                if (temporary.renameTo(file(id, revision, part)) && writes.incrementAndGet() % 128 == 0) prune()
            } finally {
                // After a successful rename this finds nothing to delete. It only removes
                // leftovers from failed writes.
                temporary.delete()
            }
        }
    }

    fun load(
        id: String,
        revision: String?,
        part: String,
        valid: (ByteArray) -> Boolean = { true },
        fetch: () -> ByteArray?
    ): ByteArray? {
        val key = file(id, revision, part)
        // The mask keeps the index non-negative for negative hash codes.
        val lock = locks[(key.name.hashCode() and Int.MAX_VALUE) % locks.size]
        // Striped lock: concurrent loads of the same entry read, fetch and
        // write it one at a time.
        return synchronized(lock) {
            // An empty entry skips validation and counts as a hit, so a stored "nothing" is not
            // fetched again.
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

    fun loadSidecarCover(id: String, revision: String?, fetch: () -> ByteArray?): ByteArray? =
        load(
            id,
            revision,
            "sidecar-cover-v2",
            valid = { it.isNotEmpty() && decodeArtworkPreview(it) != null }
        ) {
            // A decodable entry under the "sidecar-cover" part is reused before calling fetch.
            read(id, revision, "sidecar-cover")?.takeIf { it.isNotEmpty() && decodeArtworkPreview(it) != null } ?: fetch()
        }?.takeIf { it.isNotEmpty() }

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
        val hashes = ids.mapTo(HashSet(), ::digest)
        // Names are "<hex id digest>-<hex digest>.track". Hex has no '-', so the prefix is the id
        // digest.
        files().filter { it.name.substringBefore('-') in hashes }.forEach(File::delete)
    }

    fun prune() {
        // Newest files are kept until the limit is reached, and album cache files share the same
        // budget. Each file counts as at least 4096 bytes.
        val files = (files() + albumCacheFiles(directory.parentFile)).sortedByDescending { it.lastModified() }
        var used = 0L
        // For example, 128 MiB gives 134,217,728 bytes.
        val limit = limitMiB().toLong() * 1024L * 1024L
        files.forEach { file ->
            val size = maxOf(file.length(), 4096L)
            if (used + size <= limit) used += size else file.delete()
        }
    }

    private fun digest(key: String): String = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        .joinToString("") { "%02x".format(it) }
    // A null revision gives the same name as an empty one.
    private fun file(id: String, revision: String?, part: String) = File(directory, "${digest(id)}-${digest("${revision.orEmpty()}\u0000$part")}.track")

    companion object {
        private const val MAX_PART_BYTES = 10 * 1024 * 1024
        private val writes = AtomicInteger()
        private val generation = AtomicLong()
        private val locks = Array(64) { Any() }
        /** Revision string built from the file's modification time and length. */
        fun version(file: File): String = "${file.lastModified()}:${file.length()}"
    }
}
