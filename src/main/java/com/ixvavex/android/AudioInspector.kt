/*
 * Builds an AudioInfo for a local track by probing the file twice: MediaExtractor gives the first
 * audio track's MIME type, sample rate, channel count and, for raw PCM, bit depth, then
 * MediaMetadataRetriever gives tags, bitrate, embedded artwork and duration. Each probe sits in
 * its own runCatching, so a failure leaves only that probe's fields null. The technical fields are
 * joined into one description string.
 */
package com.ixvavex.android

import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File

object AudioInspector {
    fun read(track: LocalTrack, manualCover: File? = null): AudioInfo {
        var mime: String? = null
        var sampleRate: Int? = null
        var channels: Int? = null
        var bitDepth: Int? = null
        runCatching {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(track.file.path)
                var format: MediaFormat? = null
                // Stops at the first track whose MIME type starts with "audio/", so only that
                // track is described.
                for (index in 0 until extractor.trackCount) {
                    val value = extractor.getTrackFormat(index)
                    val detectedMime = value.getString(MediaFormat.KEY_MIME)
                    if (detectedMime != null && detectedMime.startsWith("audio/")) {
                        mime = detectedMime
                        format = value
                        break
                    }
                }
                if (format != null) {
                    sampleRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    } else {
                        null
                    }
                    channels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else {
                        null
                    }
                    // Bit depth is derived only for audio/raw; compressed formats leave it null,
                    // and ENCODING_PCM_FLOAT maps to 32 just like 32-bit integer PCM.
                    bitDepth = when {
                        mime == "audio/raw" && format.containsKey(MediaFormat.KEY_PCM_ENCODING) ->
                            when (format.getInteger(MediaFormat.KEY_PCM_ENCODING)) {
                                AudioFormat.ENCODING_PCM_8BIT -> 8
                                AudioFormat.ENCODING_PCM_16BIT -> 16
                                AudioFormat.ENCODING_PCM_24BIT_PACKED -> 24
                                AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 32
                                else -> null
                            }
                        else -> null
                    }
                }
            } finally {
                // Runs in finally so the extractor is released even when setDataSource or a format
                // read throws; runCatching then swallows that exception.
                extractor.release()
            }
        }
        // For .wav files, matched case-insensitively, this overwrites whatever bit depth the
        // extractor gave.
        if (track.file.extension.equals("wav", true)) bitDepth = wavPcmBitDepth(track.file)
        var title: String? = null
        var artist: String? = null
        var album: String? = null
        var bitrate: String? = null
        var artwork: ByteArray? = null
        var durationMillis: Long? = null
        runCatching {
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(track.file.path)
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                // Integer division truncates, so 320500 bits per second becomes "320 kb/s"; a
                // non-numeric value gives null.
                bitrate = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                    ?.toLongOrNull()
                    ?.let { "${it / 1000} kb/s" }
                artwork = retriever.embeddedPicture
                // Zero or negative durations become null.
                durationMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                    ?.takeIf { it > 0 }
            }
        }
        // Null parts are dropped, giving for example "audio/mpeg · 44.1 kHz · 2 声道 · 320 kb/s"; if
        // every part is null, the fallback label "未知" is used.
        val description = listOf(
            mime,
            sampleRate?.let { "${it / 1000.0} kHz" },
            channels?.let { "$it 声道" },
            bitDepth?.let { "$it bit" },
            bitrate
        ).filterNotNull().joinToString(" · ").ifBlank { "未知" }
        return AudioInfo(
            description,
            artist,
            album,
            selectArtwork(manualCover, artwork),
            durationMillis,
            title ?: track.title,
        )
    }
}
