package com.ixvavex.android

import androidx.media3.common.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlin.coroutines.coroutineContext

internal suspend fun MainActivity.pruneChangedTracks(
    result: List<RemoteTrack>,
    before: Map<String, RemoteTrack>,
) {
    // Only refresh caches for tracks whose revision or sidecars changed.
    result.forEachIndexed { index, track ->
        val old = before[track.id]
        // Non-SMB tracks always count as changed. SMB tracks count only when new or their revision
        // differs.
        val audioChanged = !track.smb || old == null || old.revision != track.revision
        val coverChanged = !track.smb || old == null || old.sidecarRevision(true) !=
            track.sidecarRevision(true)
        val lyricsChanged = !track.smb || old == null || old.sidecarRevision(false) !=
            track.sidecarRevision(false)
        if (!audioChanged && !coverChanged && !lyricsChanged) return@forEachIndexed
        // Wait while the player is buffering.
        while (withContext(Dispatchers.Main) {
                // Read on the main thread. The scan polls every 250 ms while playback buffers.
                controller?.playbackState == Player.STATE_BUFFERING
            }) delay(250)
        // Stop if the scan has been cancelled.
        coroutineContext.ensureActive()
        // The index also counts skipped tracks, so a skipped multiple of 128 gives no prune.
        if (index % 128 == 0) remoteLibrary.cache.prune()
        // Fill the per-revision metadata and sidecar caches.
        if (audioChanged) cachedRemoteInfo(this, track)
        if (coverChanged && track.artworkPath != null) cachedSidecar(this, track, true)
        if (lyricsChanged) cachedSidecar(this, track, false)
        // Let other work run between tracks.
        yield()
    }
    // Also runs when every track was skipped or the result is empty.
    remoteLibrary.cache.prune()
}
