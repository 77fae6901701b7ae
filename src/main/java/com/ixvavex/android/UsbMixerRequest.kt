/*
 * Asks AudioManager for bit-perfect mixer attributes on a USB output whose PCM format matches the
 * player's output config, and records the device they were applied to. prepare() seeds from the
 * current route, update() follows route changes, and clear() or fallBack() drop the preference.
 */
package com.ixvavex.android

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioMixerAttributes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioOutputProvider

@OptIn(UnstableApi::class)
internal class UsbMixerRequest(
    private val manager: AudioManager,
    private val config: AudioOutputProvider.OutputConfig
) {
    private val attributes: AudioAttributes = config.audioAttributes.platformAudioAttributes
    private var device: AudioDeviceInfo? = null
    private var failed = false

    /**
     * Acts only when exactly one device serves these attributes; none, several or an exception
     * pass null.
     */
    fun prepare() { update(runCatching { manager.getAudioDevicesForAttributes(attributes).singleOrNull() }.getOrNull()) }

    /**
     * True means the preference is in place for the routed device. A different device first clears
     * the old preference; only USB types are then tried.
     */
    fun update(routed: AudioDeviceInfo?): Boolean {
        if (failed || routed == null) return false
        if (device?.id == routed.id) return true
        clear()
        if (routed.type !in listOf(AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY)) {
            return false
        }

        val applied = runCatching {
            val supported = manager.getSupportedMixerAttributes(routed)
            // With no matching bit-perfect format, update returns false directly and device stays
            // null.
            val level = supported.firstOrNull {
                it.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT &&
                    matchesUsbPcm(
                        config.encoding,
                        config.sampleRate,
                        config.channelMask,
                        it.format.encoding,
                        it.format.sampleRate,
                        it.format.channelMask
                    )
            } ?: return false
            manager.setPreferredMixerAttributes(attributes, routed, level)
        }.getOrDefault(false)
        if (applied) device = routed
        return applied
    }

    /**
     * Reports whether a preference was recorded. Errors from the platform call are ignored.
     */
    fun clear(): Boolean {
        val previous = device ?: return false
        device = null
        runCatching { manager.clearPreferredMixerAttributes(attributes, previous) }
        return true
    }

    /**
     * After this, update never applies anything again.
     */
    fun fallBack(): Boolean { failed = true; return clear() }
}
