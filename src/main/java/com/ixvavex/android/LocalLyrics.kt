package com.ixvavex.android

import com.ixvavex.shared.KaraokeLyrics
import com.ixvavex.shared.LrcLyrics
import com.ixvavex.shared.LyricLine
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/** Lyric storage as Enhanced LRC sidecar files. */
class LocalLyrics(private val directory: File) {
    init {
        directory.mkdirs()
    }

    fun read(track: LocalTrack): List<LyricLine> = read(track.id)

    fun read(id: String): List<LyricLine> = file(id).takeIf(File::isFile)?.readText()
        ?.let(LrcLyrics::forDisplay)
        .orEmpty()

    fun save(track: LocalTrack, input: InputStream) = save(track.id, input)

    fun hasSavedLyrics(id: String): Boolean = file(id).isFile

    /** Raw sidecar content; null when there is none. */
    fun readContent(id: String): String? = file(id).takeIf(File::isFile)?.readText()

    /** Saves only when no lyrics are stored yet; returns whether it saved. */
    fun saveIfMissing(id: String, input: InputStream): Boolean = synchronized(writeLock) {
        // Check and save share one reentrant lock, so concurrent callers cannot both save.
        if (hasSavedLyrics(id)) return@synchronized false
        save(id, input)
        true
    }

    /** Converts karaoke lyrics from the input to an Enhanced LRC sidecar. */
    fun save(id: String, input: InputStream) {
        synchronized(writeLock) {
            val lines = KaraokeDecoder.parse(input.readBytes())
            // Input with no timed lines throws before writing, keeping existing lyrics.
            require(lines.isNotEmpty()) { "未找到可用的歌词时间标签" }
            write(id, KaraokeLyrics.toEnhancedLrc(lines))
        }
    }

    /** Stores synced lyrics marked as selected; returns the previous content. */
    fun select(id: String, synced: String): String? = synchronized(writeLock) {
        require(LrcLyrics.parse(synced).isNotEmpty()) { "未找到可用的歌词时间标签" }
        val previous = readContent(id)
        write(id, LrcLyrics.markSelection(synced))
        previous
    }

    fun undoSelection(id: String, selected: String, previous: String?): Boolean = synchronized(writeLock) {
        // Undo only while the sidecar still holds exactly this marked selection; any later change
        // wins and returns false.
        if (readContent(id) != LrcLyrics.markSelection(selected)) return@synchronized false
        if (previous == null) {
            // No previous content means the selection created the sidecar, so undo removes it.
            check(file(id).delete()) { "无法撤销此次替换" }
        } else {
            write(id, previous)
        }
        true
    }

    private fun write(id: String, content: String) {
        val output = file(id)
        val partial = File("${output.path}.tmp")
        try {
            partial.writeText(content)
            // Write to a temporary file first, then rename it into place.
            check(partial.renameTo(output)) { "无法保存歌词" }
        } finally {
            // A successful rename already moved the temp file, so this only clears one left by a
            // failed write.
            partial.delete()
        }
    }

    fun delete(track: LocalTrack) = delete(track.id)

    fun delete(id: String) {
        synchronized(writeLock) { file(id).delete() }
    }

    companion object {
        // Serializes all writes across instances.
        private val writeLock = Any()
    }

    private fun file(id: String): File {
        // Remote, dav and smb ids are hashed to 64 hex characters so they form plain file names;
        // other ids are used as given.
        val name = if (
            id.startsWith("remote:") || id.startsWith("dav:") || id.startsWith("smb:")
        ) {
            MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") {
                "%02x".format(it)
            }
        } else {
            id
        }
        return File(directory, "$name.lrc")
    }

}
