/*
 * Gives ExoPlayer an audio sink whose output provider is wrapped so routes can be reported, and
 * whose configure step reports the format actually fed to it.
 */
package com.ixvavex.android

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

// 用转发输出观察最终解码 PCM，并把输出路由交给 onRoute 上报。
internal class PlaybackRenderers(
    context: Context,
    private val onDecodedPcm: (String?) -> Unit,
    private val onRoute: (actual: String?, fallback: Boolean) -> Unit,
) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioOutputPlaybackParams: Boolean): AudioSink {
        // The stock AudioTrack provider is wrapped in RoutedAudioOutputProvider, which receives
        // onRoute; the float-output and playback-parameter flags are passed through unchanged.
        val provider = AudioTrackAudioOutputProvider.Builder(context).build()
        val sink = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioOutputPlaybackParameters(enableAudioOutputPlaybackParams)
            .setAudioOutputProvider(RoutedAudioOutputProvider(context, provider, onRoute))
            .build()
        return object : ForwardingAudioSink(sink) {
            override fun configure(audioSinkConfig: AudioSink.AudioSinkConfig) {
                // The real sink is configured first, so if configure throws, nothing is reported.
                super.configure(audioSinkConfig)
                val format = audioSinkConfig.format
                // Any sample MIME type other than raw audio reports null; raw PCM is described
                // from its sample rate and PCM encoding, for example 48000 with 16-bit encoding.
                onDecodedPcm(if (format.sampleMimeType == MimeTypes.AUDIO_RAW) audioTrackDescription(format.sampleRate, format.pcmEncoding) else null)
            }
        }
    }
}
