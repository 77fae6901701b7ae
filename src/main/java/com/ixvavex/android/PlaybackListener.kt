/*
 * Keeps the activity in step with media3 player callbacks: playing and buffering flags, speed,
 * error text, remote audio source details and refreshes on each item change. Every callback writes
 * activity fields or calls activity methods, and the listener itself keeps no state.
 */
package com.ixvavex.android

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class PlaybackListener(
    private val activity: MainActivity,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        activity.playing = player.isPlaying
        // Buffering counts only while playback is requested, so a paused player that is waiting on
        // data is not shown as buffering.
        activity.buffering = player.playWhenReady && player.playbackState == Player.STATE_BUFFERING
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        activity.updateActiveRemoteCoverUri()
    }

    override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {
        activity.currentPlaybackSpeed = parameters.speed
    }

    override fun onPlayerError(error: PlaybackException) {
        // Walks the cause chain from the error outward. A socket timeout, unknown host or connect
        // failure anywhere in that chain selects the network message.
        val timedOut = generateSequence<Throwable>(error) { it.cause }.any {
            it is SocketTimeoutException || it is UnknownHostException || it is ConnectException
        }
        activity.error = if (timedOut) {
            "播放失败：无法连接音源，请检查网络和服务器后重试"
        } else {
            "播放失败：${error.localizedMessage ?: "无法读取音频"}"
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        val controller = activity.controller
        val currentItem = controller?.currentMediaItem
        val currentMediaId = currentItem?.mediaId
        // Source details are updated only for items whose media id starts with remote:, dav: or
        // smb:.
        val remoteItem = currentMediaId?.startsWith("remote:") == true ||
            currentMediaId?.startsWith("dav:") == true ||
            currentMediaId?.startsWith("smb:") == true
        if (!remoteItem) return
        // Takes the format of the first selected track in the first audio group that has one. With
        // no selection the handler returns, and audioInfo stays as it is.
        val selectedAudio = tracks.groups
            .asSequence()
            .filter { group -> group.type == C.TRACK_TYPE_AUDIO }
            .mapNotNull { group ->
                (0 until group.length)
                    .firstOrNull(group::isTrackSelected)
                    ?.let(group::getTrackFormat)
            }
            .firstOrNull()
            ?: return
        // Without existing audio info, a placeholder is built so that the source can still be
        // recorded.
        val current = activity.audioInfo ?: AudioInfo("未知", null, null, null)
        activity.audioInfo = current.copy(source = sourceDescription(selectedAudio))
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        activity.syncQueue()
        activity.beginPlayCount(mediaItem?.mediaId)
        activity.remoteTitle = activity.remoteDisplayTitle(mediaItem)
        activity.showCurrentTrack(activity.tracks.firstOrNull { it.id == mediaItem?.mediaId })
        activity.remoteTracks
            .firstOrNull { it.id == mediaItem?.mediaId }
            ?.let(activity::showCatalogTags)
        // Lyrics reload only when the new item carries a cached remote track.
        mediaItem?.cachedRemoteTrack()?.let { activity.reloadCurrentLyrics(mediaItem.mediaId, it) }
    }
}
