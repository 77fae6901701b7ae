/*
 * Picks a cover for a track, either the remote item's pending artwork or an image loaded from its
 * audio info. While the track is current and has no cover, the cover is shown; it is then saved,
 * and for supported remote files it is written out once its cover URI stops being active. Errors
 * surface only for the current track or a specific message, and the lookup key is always released.
 */
package com.ixvavex.android

import android.content.SharedPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.runPlaybackCoverCheck(
    pendingArtwork: ByteArray?,
    item: RemoteTrack?,
    local: LocalTrack?,
    baseline: AudioInfo?,
    coverKey: String,
    settings: SharedPreferences,
    playbackId: String,
    albumArtwork: ByteArray?
) {
    try {
        // A pending cover with no remote item needs no lookup, and offline copies and unsupported
        // local formats are skipped too.
        if (pendingArtwork != null && item == null) return
        if (item == null && local?.offlineCopy == true) return
        if (item == null && !EmbeddedArtwork.supports(local?.file?.name.orEmpty())) {
            return
        }
        val remoteArtwork = item?.let {
            withContext(Dispatchers.IO) { this@runPlaybackCoverCheck.pendingArtwork(it) }
        }
        // A pending cover is used only if it matches the remote artwork byte for byte.
        if (pendingArtwork != null && (remoteArtwork == null || !pendingArtwork.contentEquals(remoteArtwork))) {
            return
        }
        val detail = baseline ?: return
        val sourceVersion = local?.file?.let { TrackCache.version(it) }
        val remoteUrl = item?.let { remoteItem(it)?.localConfiguration?.uri?.toString() }
        if (item != null && remoteUrl == null) return
        val bytes = remoteArtwork ?: withContext(Dispatchers.IO) { loadImage(detail) } ?: return
        // Stops before showing or saving when the user chose a cover for this key or automatic
        // covers are off.
        if (manualArtworkSource == coverKey || !settings.getBoolean("autoCover", true)) return
        if (queueCurrentId == playbackId) {
            // Artwork other than the album artwork counts as embedded and is left shown.
            val embedded = audioInfo?.artwork != null && audioInfo?.artwork !== albumArtwork
            if (!embedded && !coverFor(playbackId).isFile) {
                audioInfo = (audioInfo ?: detail).copy(artwork = bytes)
                PlaybackService.publishArtwork(
                    playbackId,
                    bytes
                )
            }
        }
        val saved = withContext(Dispatchers.IO) {
            savePlaybackCover(
                item,
                local,
                sourceVersion,
                playbackId,
                bytes,
                remoteArtwork
            )
        }
        if (saved) artworkChanged(coverKey)
        if (item != null && EmbeddedArtwork.supports(item.path)) {
            val file = coverFor(item.id)
            // Wait while this remote cover URI is still the active one.
            while (activeRemoteCoverUri == remoteUrl && settings.getBoolean("autoCover", true)) {
                delay(500)
            }
            // Rechecked after the wait, since the setting, the active source or the cover file may
            // have changed meanwhile.
            if (settings.getBoolean("autoCover", true) && activeNas == item.source && !file.isFile) {
                val written = withContext(Dispatchers.IO) {
                    writeCoverToFile(item, bytes, coverKey, remoteUrl, settings, file)
                }
                if (written) withContext(Dispatchers.IO) {
                    recordCoverWrittenToFile(
                        item,
                        detail,
                        bytes
                    )
                }
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops.
        throw error
    } catch (error: Exception) {
        if (queueCurrentId == playbackId || error.localizedMessage?.contains("原件备份保留") == true) {
            setError("封面写入失败：${error.localizedMessage ?: "未知错误"}")
        }
    } finally {
        coverLookups.remove(coverKey)
    }
}
