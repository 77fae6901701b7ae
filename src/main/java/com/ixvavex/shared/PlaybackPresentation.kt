/*
 * Formats playback and audio-source details into display strings: speed labels, codec names,
 * per-field audio info, lyric timestamps, scanned file sizes and SMB folder labels.
 * sourceAudioFields splits a " · "-separated description into parts and also calls
 * audioCodecLabel, which reads only the first part. Any field it cannot find becomes "未知".
 */
package com.ixvavex.shared

// 把倍速浮点数格式化为文字：整数去掉尾部 .0，并追加乘号。
fun playbackSpeedLabel(speed: Double): String {
    // Double.toString renders 2.0 as "2.0", so the suffix strip yields "2" and the label "2×",
    // while 1.25 stays "1.25×".
    val rendered = speed.toString().removeSuffix(".0")
    return "$rendered×"
}

/**
 * 把音频描述里的编码缩写转成用户可读名称。未知编码返回 null（调用方负责给「未知」），
 * 不把裸字符串直接透传给用户。
 */
fun audioCodecLabel(description: String?): String? =
    when (description?.substringBefore(" · ")?.trim()?.lowercase()) {
        "flac", "audio/flac" -> "FLAC"
        "aac", "audio/aac", "audio/mp4a-latm" -> "AAC"
        "mp3", "audio/mpeg", ".mp3" -> "MP3"
        "alac", "audio/alac" -> "ALAC"
        "opus", "audio/opus" -> "Opus"
        "vorbis", "audio/vorbis" -> "Vorbis"
        "pcm", "audio/raw", "lpcm" -> "PCM"
        else -> null
    }

/**
 * 从音频描述中以 " · " 分隔的字段里提取各项音频信息。字段缺失一律显示「未知」。
 */
fun sourceAudioFields(description: String?): SourceAudioFields {
    // A null description becomes "", which splits into one empty part, so every suffix match fails
    // and all non-codec fields fall back to "未知".
    val parts = (description ?: "").split(" · ").map { it.trim() }
    return SourceAudioFields(
        codec = audioCodecLabel(description) ?: "未知",
        sampleRate = parts.firstOrNull { it.endsWith(" kHz", true) } ?: "未知",
        bitDepth = parts.firstOrNull { it.endsWith(" bit", true) || it.endsWith("-bit", true) } ?: "未知",
        channels = parts.firstOrNull { it.endsWith(" 声道") } ?: "未知",
        bitrate = parts.firstOrNull { it.endsWith(" kb/s", true) } ?: "未知",
    )
}

/** 歌词点击预览命中的时间点，统一格式化为 `mm:ss.xx`。 */
fun lyricPreviewTime(timeMs: Long): String {
    // Example: 83_456 ms gives 1 minute, 23 seconds and 45 centiseconds, so the result is
    // "01:23.45". Minutes are not capped at 59, so padding only guarantees at least two digits.
    val minutes = timeMs / 60_000
    val seconds = (timeMs / 1_000) % 60
    val centiseconds = (timeMs / 10) % 100
    return "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}.${centiseconds.toString().padStart(2, '0')}"
}

// 扫描 revision 最后一个冒号之后是文件大小；缺省、无法解析或为负时返回 null。
fun scannedAudioSize(revision: String?): Long? =
    revision?.substringAfterLast(':', "")?.toLongOrNull()?.takeIf { it >= 0L }

/**
 * 把 SMB 曲目的来源与远端路径渲染成本机音频信息的「文件夹」字段值，统一用 `SMB` 前缀。
 * 来源中第一个 `/` 之后的一段为分享名，分享名为空时返回 null；路径中没有目录时只返回
 * `SMB /分享名`。不含文件名。
 */
fun smbAudioDirectory(source: String, path: String): String? {
    // Example: source "host/music/sub" gives share "music". A source without '/' yields "", so the
    // function returns null.
    val share = source.substringAfter('/', "").substringBefore('/')
    if (share.isBlank()) return null
    // Example: "/a/b/song.flac" trims to "a/b/song.flac" and keeps "a/b". A bare filename has no
    // '/', so the result is "" and only the share is shown.
    val directory = path.trim('/').substringBeforeLast('/', "")
    return if (directory.isEmpty()) "SMB /$share" else "SMB /$share/$directory"
}
