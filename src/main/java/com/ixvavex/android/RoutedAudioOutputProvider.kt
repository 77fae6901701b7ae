/*
 * Wraps a Media3 AudioTrack output provider so that each output it creates reports its routed
 * device name and a bit-transparency flag through onRoute. On API 34 and later, for configs that
 * are neither offload nor tunnelling, a UsbMixerRequest is prepared before the track is built. If
 * building fails, the request may fall back and the build is retried once. The returned forwarding
 * output listens for routing changes and re-evaluates after play, speed and volume changes.
 * Release detaches the listener, clears the request and reports (null, false).
 */
package com.ixvavex.android

import android.content.Context
import android.media.AudioManager
import android.media.AudioRouting
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioOutput
import androidx.media3.exoplayer.audio.AudioOutputProvider
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider
import androidx.media3.exoplayer.audio.ForwardingAudioOutput
import androidx.media3.exoplayer.audio.ForwardingAudioOutputProvider

// Reports each track's routed output device to onRoute, together with whether playback is
// bit-transparent. On Android 14+ a UsbMixerRequest is set up around each PCM output.
@UnstableApi
internal class RoutedAudioOutputProvider(
    context: Context,
    private val provider: AudioTrackAudioOutputProvider,
    val onRoute: (name: String?, bitTransparent: Boolean) -> Unit,
) : ForwardingAudioOutputProvider(provider) {
    /**
     * checkNotNull makes construction throw IllegalStateException if the AudioManager service is
     * unavailable.
     */
    private val manager = checkNotNull(context.getSystemService(AudioManager::class.java))

    override fun getAudioOutput(config: AudioOutputProvider.OutputConfig): AudioOutput {
        // Offloaded and tunnelled outputs get no mixer request.
        val request = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            !config.isOffload && !config.isTunneling
        ) UsbMixerRequest(manager, config) else null
        // The request is prepared before the track exists; if the build fails, fallBack() decides
        // whether a second attempt is made.
        request?.prepare()
        // At most one retry: a second InitializationException propagates, and with no request
        // (older API, offload or tunnelling) the first exception is rethrown.
        val output = try {
            provider.getAudioOutput(config)
        } catch (e: AudioOutputProvider.InitializationException) {
            // Retry once if the mixer request can fall back.
            if (request?.fallBack() == true) provider.getAudioOutput(config) else throw e
        }
        val track = output.audioTrack
        return object : ForwardingAudioOutput(output) {
            private var released = false
            // Non-default speed or volume changes the samples, so the mixer request is cleared.
            private var speed: PlaybackParameters = PlaybackParameters.DEFAULT
            private var volume = 1f

            /**
             * Kept in a field so that release can remove this exact listener instance.
             */
            private val routingListener = AudioRouting.OnRoutingChangedListener { updateRoute() }

            init {
                // getAudioOutput must run on a thread with a Looper, or checkNotNull throws;
                // routing callbacks are delivered on that thread.
                track.addOnRoutingChangedListener(routingListener, Handler(checkNotNull(Looper.myLooper())))
            }

            private fun updateRoute() {
                // Stops a routing callback that arrives after release from reporting again or
                // touching the cleared request.
                if (released) return
                // routedDevice may be null, which gives a null name. The && chain short-circuits:
                // with volume 0.5, bitTransparent is false and update is never called.
                val device = track.routedDevice
                // The mixer is only updated while speed and volume are untouched.
                val bitTransparent = speed == PlaybackParameters.DEFAULT &&
                    volume == 1f &&
                    request?.update(device) == true
                onRoute(device?.productName?.toString(), bitTransparent)
            }

            override fun play() {
                super.play()
                updateRoute()
            }

            override fun setPlaybackParameters(playbackParams: PlaybackParameters) {
                speed = playbackParams
                if (playbackParams != PlaybackParameters.DEFAULT) {
                    // Restoring DEFAULT later does not clear anything; the next updateRoute calls
                    // update(device) again.
                    request?.clear()
                }
                super.setPlaybackParameters(playbackParams)
                updateRoute()
            }

            override fun setVolume(volume: Float) {
                this.volume = volume
                // Any value other than exactly 1f clears the request, including 0f.
                if (volume != 1f) request?.clear()
                super.setVolume(volume)
                updateRoute()
            }

            override fun release() {
                // Set first, so routing callbacks during teardown are ignored.
                released = true
                track.removeOnRoutingChangedListener(routingListener)
                super.release()
                request?.clear()
                // The final report tells the listener that no output is routed.
                onRoute(null, false)
            }
        }
    }
}
