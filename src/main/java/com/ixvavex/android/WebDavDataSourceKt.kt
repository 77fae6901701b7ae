/*
 * Provides two WebDAV playback helpers: one picks the saved profile for a URL, and the other is a
 * load control that can start http or https media with a thin buffer.
 */
@file:JvmName("WebDavDataSourceKt")

package com.ixvavex.android

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl

// Picks the saved profile whose URL is the longest prefix of the target.
fun webDavProfile(target: String, profiles: List<SavedWebDav>): SavedWebDav? =
    profiles
        .filter { target.startsWith(it.url.trimEnd('/') + "/") }
        .maxByOrNull { it.url.length }

/**
 * Applies a looser start rule only after the default check refuses. Playback must not be
 * rebuffering, must be requested, must be past position zero, and must have at least 0.5 s
 * buffered, scaled up for speeds above 1, e.g. 1 s at 2x.
 */
internal fun webDavPlaybackLoadControl(): LoadControl = object : DefaultLoadControl() {
    private val period = Timeline.Period()
    private val window = Timeline.Window()

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
        if (super.shouldStartPlayback(parameters)) return true
        if (
            parameters.rebuffering ||
            !parameters.playWhenReady ||
            parameters.playbackPositionUs <= 0 ||
            parameters.bufferedDurationUs < 500_000 * maxOf(1f, parameters.playbackSpeed)
        ) return false
        // The current period is mapped to its window so the media item's URI scheme decides; an
        // unknown period refuses.
        val periodIndex = parameters.timeline.getIndexOfPeriod(parameters.mediaPeriodId.periodUid)
        if (periodIndex == C.INDEX_UNSET) return false
        val windowIndex = parameters.timeline.getPeriod(periodIndex, period).windowIndex
        return setOf("http", "https").contains(
            parameters.timeline.getWindow(windowIndex, window).mediaItem.localConfiguration
                ?.uri?.scheme
        )
    }
}
