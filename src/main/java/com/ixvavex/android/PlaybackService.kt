package com.ixvavex.android

import androidx.media3.common.MediaItem
import java.security.MessageDigest

const val AUDIO_ACTUAL_ROUTE = "com.ixvavex.android.AUDIO_ACTUAL_ROUTE"
const val AUDIO_DECODED_PCM = "com.ixvavex.android.AUDIO_DECODED_PCM"
const val AUDIO_TRACK_FORMAT = "com.ixvavex.android.AUDIO_TRACK_FORMAT"
const val AUDIO_USB_MIXER_REQUESTED = "com.ixvavex.android.AUDIO_USB_MIXER_REQUESTED"
const val AUTO_LYRICS_UPDATED = "com.ixvavex.android.AUTO_LYRICS_UPDATED"

// 从 MediaItem 的元数据与 extras 还原 RemoteTrack，缺少来源或路径时返回 null
internal fun MediaItem.cachedRemoteTrack(): RemoteTrack? {
    val metadata = mediaMetadata
    val extras = metadata.extras ?: return null
    val source = extras.getString("source") ?: return null
    val path = extras.getString("path") ?: return null
    // A missing title becomes an empty string and a missing smb flag reads as false. The other
    // absent strings stay null.
    return RemoteTrack(
        source = source,
        path = path,
        title = metadata.title?.toString().orEmpty(),
        smb = extras.getBoolean("smb"),
        artist = metadata.artist?.toString(),
        album = metadata.albumTitle?.toString(),
        revision = extras.getString("revision"),
        assetsRevision = extras.getString("assetsRevision"),
        artworkPath = extras.getString("artworkPath"),
        lyricsPath = extras.getString("lyricsPath"),
        artworkRevision = extras.getString("artworkRevision"),
        lyricsRevision = extras.getString("lyricsRevision"),
    )
}

// 曲目 id 的 SHA-256 十六进制哈希，用作续播位置的 key
internal fun resumeKey(id: String): String =
    MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }

// 恢复播放点：时长达到阈值、位置大于 0 且距结尾超过 10 秒时返回该位置，否则 null
internal fun resumablePosition(position: Long, duration: Long, thresholdMinutes: Int): Long? =
    position.takeIf { thresholdMinutes > 0 && duration >= thresholdMinutes * 60_000L && it > 0 && it < duration - 10_000 }
