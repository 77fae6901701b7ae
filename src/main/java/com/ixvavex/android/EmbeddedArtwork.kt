/*
 * Embeds cover images into audio tags with jaudiotagger. Each write edits a hidden copy in the
 * same directory and reads its artwork back to verify it. Only then does it atomically move the
 * copy over the original, so a failure leaves the original as it was. WAV artwork lives in the ID3
 * tag inside WavTag, so checks and verification look there. writeForUpload also locates the cover
 * bytes in the written file and returns a checker for an uploaded copy.
 */
package com.ixvavex.android

import android.graphics.BitmapFactory

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.audio.exceptions.CannotReadException
import org.jaudiotagger.audio.exceptions.CannotWriteException
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.TagException
import org.jaudiotagger.tag.flac.FlacTag
import org.jaudiotagger.tag.images.ArtworkFactory
import org.jaudiotagger.tag.wav.WavTag

/** 把封面嵌入音频文件的标签。 */
object EmbeddedArtwork {
    private val supported = setOf("mp3", "flac", "m4a", "mp4", "wav")
    /**
     * A name with no dot yields an empty extension and is unsupported.
     */
    fun supports(name: String) = name.substringAfterLast('.', "").lowercase(Locale.ROOT) in supported

    /**
     * 仅在文件尚无嵌入封面时写入；已有封面时不改动文件。
     * @return true=已新写入；false=原本已有封面、未做任何修改。
     */
    @Synchronized fun addIfMissing(file: File, jpeg: ByteArray): Boolean {
        // The check and the write run under one lock; the nested synchronized write re-enters it.
        val audio = AudioFileIO.read(file); val tag = audio.tag
        val existing = if (tag is WavTag) tag.iD3Tag?.firstArtwork else tag?.firstArtwork
        if (existing != null) return false
        write(file, jpeg); return true
    }

    @Synchronized @Throws(IOException::class, CannotReadException::class, CannotWriteException::class, InvalidAudioFrameException::class, ReadOnlyFileException::class, TagException::class)
    fun write(file: File, image: File) {
        require(supports(file.name)) { "该音频格式暂不支持写入封面标签" }
        require(image.length() in 1..10_000_000) { "封面需为小于 10 MB 的图片" }
        // Using the same directory keeps the move on one file system, and keeping the extension
        // lets AudioFileIO pick the format.
        val temporary = File(file.parentFile, ".${file.nameWithoutExtension}.cover-${UUID.randomUUID()}.${file.extension}")
        try {
            file.copyTo(temporary); val audio = AudioFileIO.read(temporary); val tag = audio.tag ?: audio.createDefaultTag().also { audio.tag = it }
            val artwork = ArtworkFactory.createArtworkFromFile(image)
            if (tag is WavTag) {
                val id3 = tag.iD3Tag ?: WavTag.createDefaultID3Tag()
                // Non-blank values of these six fields are copied from the WAV tag into the ID3
                // tag that will carry the artwork.
                listOf(FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.TRACK, FieldKey.YEAR, FieldKey.GENRE).forEach { key ->
                    tag.getFirst(key).takeIf(String::isNotBlank)?.let { id3.setField(key, it) }
                }
                // Old artwork is removed first, so the verification below sees the new image as
                // first artwork.
                if (id3.firstArtwork != null) id3.deleteArtworkField()
                id3.setField(artwork); tag.iD3Tag = id3
            } else if (tag is FlacTag) {
                // Decodes bounds only; an unreadable image leaves non-positive sizes and the
                // require fails.
                val dimensions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(image.path, dimensions)
                require(dimensions.outWidth > 0 && dimensions.outHeight > 0) { "无法读取封面尺寸" }
                if (tag.firstArtwork != null) tag.deleteArtworkField()
                tag.setField(tag.createArtworkField(artwork.binaryData, artwork.pictureType, artwork.mimeType, artwork.description, dimensions.outWidth, dimensions.outHeight, 0, 0))
            } else { if (tag.firstArtwork != null) tag.deleteArtworkField(); tag.setField(artwork) }
            AudioFileIO.write(audio)
            // A failed check throws before the move, and finally deletes the copy, so the original
            // stays untouched.
            check(matches(temporary, image.readBytes())) { "写入后封面校验失败" }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { temporary.delete() }
    }

    /**
     * True only for an exact byte match of the first artwork; a missing tag or missing artwork
     * gives false.
     */
    fun matches(file: File, jpeg: ByteArray) = AudioFileIO.read(file).let { audio ->
        val tag = audio.tag; val artwork = if (tag is WavTag) tag.iD3Tag?.firstArtwork else tag?.firstArtwork; artwork?.binaryData?.contentEquals(jpeg) == true
    }

    /** 先把封面字节写入临时图片文件，再按文件写入。 */
    fun write(file: File, jpeg: ByteArray) {
        // Created beside the audio file and deleted in finally whether or not the write succeeds.
        val image = File.createTempFile("cover-", ".jpg", file.parentFile)
        try { image.writeBytes(jpeg); write(file, image) } finally { image.delete() }
    }

    /** 写入封面后在文件中定位封面字节，返回按文件长度与分段读取校验上传内容的函数；未写入时返回 null。 */
    fun writeForUpload(
        file: File,
        jpeg: ByteArray,
        replaceExisting: Boolean = false,
    ): ((Long, (Long, Int) -> ByteArray?) -> Boolean)? {
        // Returns null without scanning when artwork already existed and replaceExisting is false.
        if (replaceExisting) { write(file, jpeg) } else { if (!addIfMissing(file, jpeg)) return null }
        val offset = java.io.RandomAccessFile(file, "r").use { input ->
            val chunk = jpeg.size + 256 * 1024; val buffer = ByteArray(chunk); var location = -1L; var start = 0L
            // Chunks of jpeg.size + 256 KB advance by 256 KB, so they overlap by jpeg.size bytes
            // and a match that crosses a boundary is still found; the earliest match wins.
            while (start <= input.length() - jpeg.size && location < 0) {
                input.seek(start); val read = minOf(chunk.toLong(), input.length() - start).toInt(); input.readFully(buffer, 0, read)
                for (candidate in 0..(read - jpeg.size)) if (buffer[candidate] == jpeg[0] && buffer.copyOfRange(candidate, candidate + jpeg.size).contentEquals(jpeg)) { location = start + candidate; break }
                start += 256 * 1024
            }
            check(location >= 0) { "无法定位待校验的封面数据" }; location
        }; val size = file.length()
        /** 长度一致时按 64 KB 分段比对封面字节。 */
        return { length, read ->
            length == size && jpeg.indices.step(64 * 1024).all { start ->
                val count = minOf(64 * 1024, jpeg.size - start)
                // A null read or any mismatch fails. For example, a 150,000-byte cover is compared
                // as 65,536, 65,536 and 18,928 bytes at offset, offset + 65,536 and offset +
                // 131,072.
                read(offset + start, count)?.contentEquals(jpeg.copyOfRange(start, start + count)) == true
            }
        }
    }
}
