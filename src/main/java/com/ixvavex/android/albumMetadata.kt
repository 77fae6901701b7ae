/*
 * Builds a " · "-joined summary for an album from cached audio info of its local and remote
 * tracks: total duration, the year, one codec and one bit-depth/sample-rate label.
 */
package com.ixvavex.android

import android.content.Context

import com.ixvavex.shared.sourceAudioFields

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun albumMetadata(local: List<LocalTrack>, context: Context, remote: List<RemoteTrack>, year: String?): String {
    var total = 0L
    var allKnown = true
    val codecs = linkedSetOf<String>()
    val qualities = linkedSetOf<String>()
    fun inspect(info: AudioInfo?) {
        val duration = info?.durationMs
        // A single track with a null or non-positive duration clears allKnown, so the whole album
        // falls back to the unknown-duration text.
        if (duration != null && duration > 0L) total += duration else allKnown = false
        val fields = sourceAudioFields(info?.source)
        codecs.add(fields.codec)
        // "未知" parts are dropped; if both are unknown, the set gets an empty string.
        qualities.add(listOf(fields.bitDepth, fields.sampleRate).filter { it != "未知" }.joinToString("/"))
    }
    // ensureActive lets cancellation stop the scan between tracks.
    local.forEach { currentCoroutineContext().ensureActive(); inspect(cachedLocalInfo(context, it)) }
    remote.forEach { currentCoroutineContext().ensureActive(); inspect(cacheOnlyRemoteInfo(context, it)) }
    // A codec is shown only if no track reports "未知"; two or more known codecs give the
    // mixed-format text.
    val singleCodec = codecs.takeIf { it.isNotEmpty() && "未知" !in it }?.let { knownCodecs ->
        knownCodecs.singleOrNull() ?: "混合格式"
    }
    // For example, codecs {A} and qualities {"X/Y"} yield "X/Y", but a second codec suppresses it.
    val singleQuality = qualities.singleOrNull()
        ?.takeIf { it.isNotEmpty() && codecs.size == 1 }
    val time = if (allKnown && total > 0L) formatPlaybackTime(total) else "时长未知"
    return listOfNotNull(time, year, singleCodec, singleQuality).joinToString(" · ")
}
