/*
 * Reads and writes the lyrics field of audio tags through jaudiotagger, only for the extensions in
 * the supported set. Reading turns every failure into null. Writing edits a hidden sibling copy,
 * checks it by reading it back, and only then moves the copy over the original; the finally block
 * deletes the copy whether or not that happened.
 */
package com.ixvavex.android

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.wav.WavTag

object EmbeddedLyrics {
    private val supported = setOf("mp3", "flac", "m4a", "mp4", "wav")

    fun read(file: File): String? =
        runCatching {
            // The return leaves read itself, since runCatching is inline, so unsupported files
            // never reach the tag parser.
            if (file.extension.lowercase() !in supported) return null
            val audioFile = AudioFileIO.read(file)
            val tag: Tag? = audioFile.tag
            val lyrics = if (tag is WavTag) {
                // WAV lyrics are read from the embedded ID3 chunk.
                tag.iD3Tag?.getFirst(FieldKey.LYRICS)
            } else {
                tag?.getFirst(FieldKey.LYRICS)
            }
            // Whitespace-only lyrics count as absent, which is why write compares the read-back
            // value with trimmed content.
            lyrics?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()

    fun write(file: File, content: String) {
        require(file.extension.lowercase() in supported) {
            "该音频格式暂不支持写入歌词标签"
        }
        require(content.isNotBlank()) { "没有可写入的歌词" }
        val temporary = File(file.parentFile, ".${file.nameWithoutExtension}.lyrics-${UUID.randomUUID()}.${file.extension}")
        try {
            file.copyTo(temporary, overwrite = false)
            val audioFile = AudioFileIO.read(temporary)
            val tag = audioFile.tag ?: audioFile.createDefaultTag().also(audioFile::setTag)
            if (tag is WavTag) {
                val id3 = tag.iD3Tag ?: WavTag.createDefaultID3Tag()
                id3.setField(FieldKey.LYRICS, content)
                tag.setID3Tag(id3)
            } else {
                tag.setField(FieldKey.LYRICS, content)
            }
            AudioFileIO.write(audioFile)
            // A mismatch throws before the move, so the original file is left untouched.
            check(read(temporary) == content.trim()) { "写入后歌词校验失败" }
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            temporary.delete()
        }
    }
}
