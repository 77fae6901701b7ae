/*
 * Wraps an ExoPlayer so that a TrackShuffle, not ExoPlayer's own random order, decides the
 * shuffled sequence. A listener on the wrapped player calls synchronizeShuffle whenever the
 * timeline, the current item or the shuffle mode changes. That call feeds the queue of media ids
 * to TrackShuffle and rebuilds ExoPlayer's shuffle order from it. While shuffle is on, next and
 * previous seeks and the end of playback go through move, which asks TrackShuffle for a target,
 * seeks there and resyncs. getState layers published artwork and the seek commands over the
 * wrapped player's state.
 */
package com.ixvavex.android

import androidx.media3.common.ForwardingSimpleBasePlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ShuffleOrder
import com.ixvavex.shared.TrackShuffle
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlin.random.Random

/**
 * Forwarding player that keeps ExoPlayer's shuffle order in step with a
 * [TrackShuffle] and, while shuffle is on, routes next/previous through it.
 * It can also attach artwork to the session state of the current item.
 */
@UnstableApi
class RoundShufflePlayer(
    private val exo: ExoPlayer
) : ForwardingSimpleBasePlayer(exo) {
    /**
     * Keeps its state between calls and is cleared whenever shuffle mode is off.
     */
    private val shuffle = TrackShuffle()
    /**
     * Holds the last queue and order passed to setShuffleOrder, so an unchanged result does not
     * reset ExoPlayer's order again.
     */
    private var configuredQueue: List<String> = emptyList()
    private var configuredOrder: List<Int> = emptyList()

    fun publishArtwork(item: MediaItem, artwork: ByteArray) {
        // Artwork for an item that is no longer current is dropped, and invalidateState then makes
        // getState run again.
        if (exo.currentMediaItem != item) return
        sessionArtwork = item to artwork
        invalidateState()
    }

    init {
        // Resync the shuffle order when the timeline, the current item or the
        // shuffle mode changes; when playback ends in shuffle, move on.
        exo.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                if (events.containsAny(
                        Player.EVENT_MEDIA_ITEM_TRANSITION,
                        Player.EVENT_TIMELINE_CHANGED,
                        Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED
                    )
                ) synchronizeShuffle()
                // When playback ends in shuffle with playWhenReady set, it continues with the next
                // track TrackShuffle picks.
                if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED) &&
                    player.playbackState == Player.STATE_ENDED &&
                    player.shuffleModeEnabled &&
                    player.playWhenReady
                ) move(1)
            }
        })
    }

    // Artwork published for a media item; only used while that item is current.
    private var sessionArtwork: Pair<MediaItem, ByteArray>? = null

    override fun getState(): SimpleBasePlayer.State {
        val s = super.getState()
        // A pair published for an earlier item stays stored but is ignored here.
        val artwork = sessionArtwork?.takeIf { it.first == exo.currentMediaItem }?.second
        // With fewer than two items, shuffle adds no commands.
        val shuffle = exo.shuffleModeEnabled && exo.mediaItemCount >= 2
        if (artwork == null && !shuffle) return s
        return s.buildUpon().apply {
            if (artwork != null) {
                val metadata = s.currentMetadata.buildUpon().setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER).build()
                setPlaylist(s.timeline, s.currentTracks, metadata)
            }
            // Next and previous are advertised so controllers offer them, and handleSeek turns
            // them into move calls.
            if (shuffle) setAvailableCommands(
                s.availableCommands.buildUpon().addAll(
                    Player.COMMAND_SEEK_TO_NEXT,
                    Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                    Player.COMMAND_SEEK_TO_PREVIOUS,
                    Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
                ).build()
            )
        }.build()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, @Player.Command seekCommand: Int): ListenableFuture<*> {
        if (!exo.shuffleModeEnabled) return super.handleSeek(mediaItemIndex, positionMs, seekCommand)
        return when (seekCommand) {
                // Both previous commands and both next commands ignore mediaItemIndex and
                // positionMs and complete at once.
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS -> {
                    move(-1)
                    Futures.immediateVoidFuture()
                }
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_NEXT -> {
                    move(1)
                    Futures.immediateVoidFuture()
                }
                else -> super.handleSeek(mediaItemIndex, positionMs, seekCommand)
            }
    }

    private fun queue(): List<String> = (0 until exo.mediaItemCount).map { exo.getMediaItemAt(it).mediaId }
    private fun synchronizeShuffle() {
        if (!exo.shuffleModeEnabled) {
            shuffle.clear()
            configuredQueue = emptyList()
            configuredOrder = emptyList()
            return
        }
        val queue = queue()
        val currentId = exo.currentMediaItem?.mediaId ?: return
        shuffle.observe(queue, currentId)
        val currentIndex = exo.currentMediaItemIndex
        // associate keeps the last index when two items share a mediaId.
        val indices = queue.withIndex().associate { it.value to it.index }
        // Order: the remaining indices, then the current one, then the tracks
        // the shuffle has lined up ahead.
        val ahead = shuffle.ahead().mapNotNull(indices::get).filter { it != currentIndex }
        // Example: with five items, current index 2, and ahead ids mapping to 4 then 0, the order
        // is [1, 3, 2, 4, 0], so ExoPlayer plays 4 then 0 after 2.
        val order = (queue.indices.filter { it != currentIndex && !ahead.contains(it) } + currentIndex) + ahead
        if (queue != configuredQueue || order != configuredOrder) {
            configuredQueue = queue
            configuredOrder = order
            exo.setShuffleOrder(ShuffleOrder.DefaultShuffleOrder(order.toIntArray(), Random.nextLong()))
        }
    }

    private fun move(direction: Int) {
        val queue = queue()
        val currentId = exo.currentMediaItem?.mediaId ?: return
        val targetId = shuffle.move(queue, currentId, direction) ?: return
        // Returns without seeking if there is no current item, TrackShuffle gives no target, or
        // the target id is not queued; indexOf picks the first of duplicate ids.
        val targetIndex = queue.indexOf(targetId).takeIf { it >= 0 } ?: return
        exo.seekTo(targetIndex, 0L)
        synchronizeShuffle()
    }
}
