/*
 * Runs the media session service: it builds an ExoPlayer with custom renderers, data sources and
 * load control, wraps it in RoundShufflePlayer and exposes that through a MediaSession. Player and
 * analytics listeners do follow-up work on the main thread. Artwork is decoded off-thread and
 * published to the session player, lyrics are tried once while an item stays current, and the
 * favorite button is rebuilt whenever the item or a favorite set changes. Audio format, decoded
 * PCM, route and lyric updates live in fields and are re-sent together as one extras bundle. A
 * main-looper handler runs the sleep timer and a 5-second resume-position loop, and onDestroy
 * undoes onCreate's registrations before it releases the player and session.
 */
package com.ixvavex.android

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * These keys name the entries of the session extras bundle that publishPlaybackExtras writes;
 * AUDIO_USB_MIXER_REQUESTED holds a boolean and the others hold strings that may be null.
 */
const val AUDIO_ACTUAL_ROUTE = "com.ixvavex.android.AUDIO_ACTUAL_ROUTE"
const val AUDIO_DECODED_PCM = "com.ixvavex.android.AUDIO_DECODED_PCM"
const val AUDIO_TRACK_FORMAT = "com.ixvavex.android.AUDIO_TRACK_FORMAT"
const val AUDIO_USB_MIXER_REQUESTED = "com.ixvavex.android.AUDIO_USB_MIXER_REQUESTED"
const val AUTO_LYRICS_UPDATED = "com.ixvavex.android.AUTO_LYRICS_UPDATED"

// 从 MediaItem 的元数据与 extras 还原 RemoteTrack，缺少来源或路径时返回 null
internal fun MediaItem.cachedRemoteTrack(): RemoteTrack? {
    val metadata = mediaMetadata
    val extras = metadata.extras ?: return null
    val source = extras.getString("source") ?: return null
    val path = extras.getString("path") ?: return null
    // A missing title becomes an empty string, a missing "smb" flag reads as false, and the other
    // optional fields stay null.
    return RemoteTrack(
        source = source,
        path = path,
        title = metadata.title?.toString().orEmpty(),
        smb = extras.getBoolean("smb"),
        artist = metadata.artist?.toString(),
        album = metadata.albumTitle?.toString(),
        revision = extras.getString("revision"),
        assetsRevision = extras.getString("assetsRevision"),
        artworkPath = extras.getString("artworkPath"),
        lyricsPath = extras.getString("lyricsPath"),
        artworkRevision = extras.getString("artworkRevision"),
        lyricsRevision = extras.getString("lyricsRevision"),
    )
}

// 曲目 id 的 SHA-256 十六进制哈希，用作续播位置的 key
internal fun resumeKey(id: String): String =
    MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }

// 恢复播放点：时长达到阈值、位置大于 0 且距结尾超过 10 秒时返回该位置，否则 null
internal fun resumablePosition(position: Long, duration: Long, thresholdMinutes: Int): Long? =
    position.takeIf { thresholdMinutes > 0 && duration >= thresholdMinutes * 60_000L && it > 0 && it < duration - 10_000 }

class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    private var audioOutputFormat: String? = null
    private var decodedPcm: String? = null
    private var actualAudioRoute: String? = null
    private var usbMixerRequested = false
    private var attemptedLyricId: String? = null
    private var updatedLyricId: String? = null
    private var artworkJob: Job? = null
    private var lyricJob: Job? = null
    /**
     * All launched work runs on the main thread. The SupervisorJob keeps one failed child from
     * cancelling the artwork and favorite collectors.
     */
    private val queueScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val localLibrary: LocalLibrary get() = (application as IxvaVexApplication).localLibrary
    private val lyrics by lazy { LocalLyrics(File(filesDir, "lyrics")) }
    private val lyricClient by lazy { lrcLibClient(this) }
    private val favoriteCommand = SessionCommand("com.ixvavex.android.TOGGLE_FAVORITE", Bundle.EMPTY)
    private val remoteFavoritePreferences by lazy { getSharedPreferences("remoteFavorites", MODE_PRIVATE) }
    /**
     * The listener is held in a field because SharedPreferences keeps change listeners only
     * weakly; a lambda created at registration time could be collected and stop firing.
     */
    private val remoteFavoriteListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "ids") updateFavoriteButton()
        }

    private val sleepHandler = Handler(Looper.getMainLooper())
    private var sleepAction: Runnable? = null

    // 長い曲の再生位置を 5 秒ごとに保存し、曲末付近に達したら保存済みの位置を消す。
    private val resumeAction = object : Runnable {
        override fun run() {
            val player = session?.player
            val item = player?.currentMediaItem
            // Remote items are keyed by their RemoteTrack id and other items by mediaId, so a
            // remote track keeps its saved position across differently built MediaItems.
            val id = item?.let { it.cachedRemoteTrack()?.id } ?: item?.mediaId
            val duration = player?.duration ?: 0L
            val threshold = getSharedPreferences("resume", MODE_PRIVATE).getInt("thresholdMinutes", 15)
            if (player != null && id != null && threshold > 0 && duration >= threshold * 60_000L) {
                val key = resumeKey(id)
                val position = player.currentPosition
                val preferences = getSharedPreferences("resume", MODE_PRIVATE)
                // This uses the same 10-second tail as resumablePosition. With a 1_200_000 ms
                // duration, any position from 1_190_000 on removes the stored pair instead of
                // saving one that could never be resumed.
                if (position >= duration - 10_000L) {
                    preferences.edit().remove("$key.position").remove("$key.duration").apply()
                } else if (position > 0L) {
                    preferences.edit().putLong("$key.position", position).putLong("$key.duration", duration).apply()
                }
            }
            // The loop reposts itself on every run, including runs that save nothing; it stops
            // only when onDestroy removes it.
            sleepHandler.postDelayed(this, 5_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // DefaultDataSource uses RemoteDataSource only for URI schemes it does not open itself,
        // such as http.
        val httpFactory = DefaultDataSource.Factory(this) { RemoteDataSource(this) }
        val player = ExoPlayer.Builder(this)
            .setRenderersFactory(
                PlaybackRenderers(this, { mode ->
                    sleepHandler.post { decodedPcm = mode; publishPlaybackExtras() }
                }, { route, usbMixer ->
                    sleepHandler.post {
                        // Repeated reports of the same route and mixer flag are ignored, so an
                        // unchanged route sends no new extras bundle.
                        if (actualAudioRoute == route && usbMixerRequested == usbMixer) return@post
                        actualAudioRoute = route
                        usbMixerRequested = usbMixer
                        publishPlaybackExtras()
                    }
                })
                    .setEnableAudioFloatOutput(true)
                    .setEnableAudioOutputPlaybackParameters(true)
            )
            .setLoadControl(webDavPlaybackLoadControl())
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DataSource.Factory { LosslessDataSource(httpFactory.createDataSource()) })
            )
            .build()
        val roundSession = RoundShufflePlayer(player)
        // The session wraps RoundShufflePlayer rather than the ExoPlayer, so session.player below
        // refers to that wrapper.
        session = MediaSession.Builder(this, roundSession)
            .setCallback(object : MediaSession.Callback {
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo
                ): MediaSession.ConnectionResult {
                    // Controllers that fail canUseFavorite get the default command set, without
                    // the favorite command.
                    if (!canUseFavorite(controller)) return super.onConnect(session, controller)
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session, controller)
                        .setAvailableSessionCommands(
                            MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                                .add(favoriteCommand).build()
                        )
                        .build()
                }

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    customCommand: SessionCommand,
                    args: Bundle
                ): ListenableFuture<SessionResult> {
                    if (customCommand != favoriteCommand) {
                        return super.onCustomCommand(session, controller, customCommand, args)
                    }
                    // Checked again here because this callback can receive the command from
                    // controllers that were not granted it at connect time.
                    if (!canUseFavorite(controller)) {
                        return Futures.immediateFuture(SessionResult(SessionError.ERROR_PERMISSION_DENIED))
                    }
                    return Futures.immediateFuture(SessionResult(toggleCurrentFavorite()))
                }
            })
            .build()
        remoteFavoritePreferences.registerOnSharedPreferenceChangeListener(remoteFavoriteListener)
        queueScope.launch {
            // Any change to local favorites rebuilds the button, even when the current item is
            // remote.
            localLibrary.favoriteChanges.collect { updateFavoriteButton() }
        }
        queueScope.launch {
            // Artwork published through the companion is applied only if it belongs to the item
            // playing now; artwork for any other mediaId is dropped.
            artworkUpdates.collect { (mediaId, artwork) ->
                player.currentMediaItem?.takeIf { it.mediaId == mediaId }
                    ?.let { loadSessionArtwork(roundSession, it, artwork) }
            }
        }
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Cancelled even when the new item is null, so the previous item's artwork can't
                // be published after a transition.
                artworkJob?.cancel()
                updateFavoriteButton()
                if (mediaItem != null) loadSessionArtwork(roundSession, mediaItem)
            }

            override fun onEvents(player: Player, events: Player.Events) {
                // Several events can bring an item to playing with a known duration;
                // fetchLyricsOnPlayback itself makes sure each item is tried only once.
                if (events.containsAny(
                        Player.EVENT_MEDIA_ITEM_TRANSITION,
                        Player.EVENT_IS_PLAYING_CHANGED,
                        Player.EVENT_TIMELINE_CHANGED,
                        Player.EVENT_MEDIA_METADATA_CHANGED
                    )
                ) fetchLyricsOnPlayback(player)
            }
        })
        // 実際に開いた出力形式だけを記録し、デコーダ設定値を再生中の証明として扱わない。
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onAudioTrackInitialized(
                eventTime: AnalyticsListener.EventTime, audioTrackConfig: AudioSink.AudioTrackConfig
            ) {
                // This is set from the AudioTrack that was actually opened and cleared on release,
                // so the extras report null whenever no track is open.
                audioOutputFormat = audioTrackDescription(audioTrackConfig.sampleRate, audioTrackConfig.encoding)
                publishPlaybackExtras()
            }

            override fun onAudioTrackReleased(
                eventTime: AnalyticsListener.EventTime, audioTrackConfig: AudioSink.AudioTrackConfig
            ) {
                audioOutputFormat = null
                publishPlaybackExtras()
            }
        })
        // Restores any sleep timer already saved when the service starts; the resume loop's first
        // run comes 5 seconds later.
        scheduleSleep()
        sleepHandler.postDelayed(resumeAction, 5_000L)
    }

    // Decode a downscaled preview and re-encode it as a bounded JPEG before handing it to the session player.
    private fun loadSessionArtwork(
        player: RoundShufflePlayer,
        item: MediaItem,
        supplied: ByteArray? = null
    ) {
        // Cancelling first means only the newest request can publish. runInterruptible lets that
        // cancellation interrupt the blocking decode on the IO thread.
        artworkJob?.cancel()
        artworkJob = queueScope.launch {
            val artwork = runInterruptible(Dispatchers.IO) {
                decodeSessionArtwork(supplied, item)
            } ?: return@launch
            player.publishArtwork(item, artwork)
        }
    }

    private fun decodeSessionArtwork(supplied: ByteArray?, item: MediaItem): ByteArray? =
        runCatching {
            // runCatching is inline, so these returns leave decodeSessionArtwork directly with
            // null. Exceptions also end as null through getOrNull.
            val source = supplied ?: resolveSessionArtwork(item) ?: return null
            // Sources over 10,000,000 bytes are skipped before they are decoded.
            if (source.size > 10_000_000) return null
            val bitmap = decodeArtworkPreview(source, 384) ?: return null
            try {
                ByteArrayOutputStream().use { output ->
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)) {
                        // Output is JPEG at quality 85. A result over 262,144 bytes is discarded
                        // rather than re-encoded smaller.
                        output.toByteArray().takeIf { it.size <= 256 * 1024 }
                    } else {
                        null
                    }
                }
            } finally {
                // Recycled in finally, so the bitmap is freed on every path, including a compress
                // that throws.
                bitmap.recycle()
            }
        }.getOrNull()

    private fun resolveSessionArtwork(item: MediaItem): ByteArray? {
        item.cachedRemoteTrack()?.let { track ->
            return if (track.source == ActiveNas(this).current()) {
                remoteArtwork(this, track, false)
            } else {
                item.mediaMetadata.artworkData
            }
        }
        val uri = item.localConfiguration?.uri ?: return null
        if (uri.scheme != "file") return item.mediaMetadata.artworkData
        val file = File(uri.path ?: return null)
        val filesDirectory = File(filesDir, "music")
        // File.equals compares path strings. Only files directly under filesDir/music whose name
        // equals the mediaId count as library files; any other file URI uses the metadata artwork.
        if (file.parentFile != filesDirectory || file.name != item.mediaId) {
            return item.mediaMetadata.artworkData
        }
        val metadata = item.mediaMetadata
        val localTrack = LocalTrack(
            item.mediaId,
            metadata.title?.toString().orEmpty(),
            file,
            metadata.artist?.toString(),
            metadata.albumTitle?.toString(),
            null,
            null,
            null,
            metadata.extras?.getString("localArtworkPath"),
            null,
            null,
            metadata.extras?.getString("localArtworkRevision")
        )
        // Cached info is looked up with covers/<mediaId> under filesDir, so each library track has
        // its own cover file.
        return cachedLocalInfo(this, localTrack, File(filesDir, "covers/${item.mediaId}")).artwork
    }

    private fun publishPlaybackExtras() {
        // Each call replaces the whole extras bundle, so all five keys must be written every time,
        // or the missing ones would vanish for controllers.
        session?.setSessionExtras(Bundle().apply {
            putString(AUDIO_TRACK_FORMAT, audioOutputFormat)
            putString(AUDIO_DECODED_PCM, decodedPcm)
            putString(AUDIO_ACTUAL_ROUTE, actualAudioRoute)
            putBoolean(AUDIO_USB_MIXER_REQUESTED, usbMixerRequested)
            putString(AUTO_LYRICS_UPDATED, updatedLyricId)
        })
    }

    private fun fetchLyricsOnPlayback(player: Player) {
        val item = player.currentMediaItem
        // When the item changes, the previous item's fetch is cancelled and both lyric ids are
        // cleared, so the new item can be tried.
        if (attemptedLyricId != item?.mediaId) {
            lyricJob?.cancel()
            attemptedLyricId = null
            updatedLyricId = null
        }
        // Duration must be positive, which excludes an unknown duration. The autoLyrics setting
        // defaults to on when it is unset.
        if (item == null || !player.isPlaying || player.duration <= 0L || attemptedLyricId == item.mediaId ||
            getSharedPreferences("settings", MODE_PRIVATE).getBoolean("autoLyrics", true).not()) return
        val metadata = player.mediaMetadata
        val uri = item.localConfiguration?.uri ?: return
        // Non-remote URIs need a non-blank artist because no remote tags can supply one. Remote
        // schemes may still get an artist from embedded tags.
        if (uri.scheme !in setOf("http", "https", "smb") && metadata.artist.isNullOrBlank()) return
        // Milliseconds become seconds for matching; for example, 215_500 ms becomes 215.5.
        val seconds = player.duration / 1_000.0
        // Marked before launch, so later onEvents calls for the same item start no second job,
        // even if this attempt fails or finds nothing.
        attemptedLyricId = item.mediaId
        lyricJob = queueScope.launch {
            val fetched = withContext(Dispatchers.IO) {
                // Returning null here ends the job without saving anything.
                if (lyrics.hasSavedLyrics(item.mediaId)) return@withContext null
                runCatching {
                    fetchLyricContent(item, uri, metadata, seconds)
                }.getOrNull()
            } ?: return@launch
            // 取得中に別トラックへ移った場合は遅延コールバックを保存しない。
            if (player.currentMediaItem?.mediaId == item.mediaId
                && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("autoLyrics", true)) {
                val saved = runCatching {
                    lyrics.saveIfMissing(item.mediaId, ByteArrayInputStream(fetched))
                }.getOrDefault(false)
                // A failed save, or one that finds lyrics already present, publishes nothing.
                if (!saved) return@launch
                // Published so controllers can see which item just received auto-fetched lyrics.
                updatedLyricId = item.mediaId
                publishPlaybackExtras()
            }
        }
    }

    // 既に歌詞がある曲は、再生時の自動取得で上書きしない。
    private suspend fun fetchLyricContent(
        item: MediaItem, uri: Uri, metadata: MediaMetadata, seconds: Double
    ): ByteArray? {
        // The result is null when nothing should be saved, or the bytes to save. Local files with
        // cached lyrics, or with a sidecar that parses to at least one line, stop here.
        if (uri.scheme == "file") {
            val cached = cachedLocalLyrics(this, item.mediaId, File(uri.path ?: return null))
            // decodeToString never returns null, so this returns whenever cached lyrics exist at
            // all.
            if (cached?.decodeToString() != null) return null
            val extras = item.mediaMetadata.extras
            val imported = cachedLocalLyricsSidecar(
                this, item.mediaId, extras?.getString("assetsRevision"),
                extras?.getString("localLyricsPath")
            )
            if (imported != null && runCatching { KaraokeDecoder.parse(imported).isNotEmpty() }.getOrDefault(false)) {
                return null
            }
        }
        val cachedTrack = item.cachedRemoteTrack()
        // Items without cached remote data are matched against saved WebDAV or SMB connections; a
        // URI matching no saved profile leaves remote null.
        val remote = cachedTrack ?: when (uri.scheme) {
            "http", "https" -> {
                val fileUrl = uri.toString()
                webDavProfile(fileUrl, WebDavCredentials(this).all())?.let {
                    RemoteTrack(it.url, fileUrl, metadata.title?.toString().orEmpty(), false)
                }
            }
            // 保存済み接続先と一致する場合だけ読む。
            "smb" -> {
                // The first path segment is dropped. For example, segments x, a and b.flac give
                // the path a/b.flac.
                val path = uri.pathSegments.drop(1).joinToString("/")
                smbProfile(uri, path, SmbCredentials(this).all())?.let {
                    RemoteTrack(it.id, path, metadata.title?.toString().orEmpty(), true)
                }
            }
            else -> null
        }
        var embedded: FlacTags? = null
        remote?.let { resolved ->
            embedded = cachedRemoteTags(this, resolved)
            // Embedded lyrics end the search even when they are unparseable or empty. They are
            // returned for saving only for uncached remote tracks with at least one parsed line.
            embedded?.lyrics?.let { text ->
                val bytes = text.toByteArray()
                return if (cachedTrack == null &&
                    runCatching { KaraokeDecoder.parse(bytes).isNotEmpty() }.getOrDefault(false)
                ) bytes else null
            }
            // 既存の歌詞があれば取得しない。キャッシュ外のリモート曲ではそれを保存用に返す。
            cachedSidecar(this, resolved, false)?.let { sidecar ->
                if (runCatching { KaraokeDecoder.parse(sidecar) }
                        .getOrDefault(emptyList()).isNotEmpty()) {
                    return if (cachedTrack == null) sidecar else null
                }
            }
        }
        // Embedded tags take precedence. A blank or missing title or artist on both sides gives
        // null, so no online query is made.
        val title = embedded?.title ?: metadata.title?.toString()?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val artist = embedded?.artist ?: metadata.artist?.toString()?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // Stops before the network call if the job was cancelled, for example because the item
        // changed.
        currentCoroutineContext().ensureActive()
        return lyricClient.automaticMatch(title, artist, embedded?.album ?: metadata.albumTitle?.toString(), seconds)
            ?.synced?.toByteArray()
    }

    private fun scheduleSleep() {
        // Any earlier action is removed first, so a cleared timer (load returns null) also cancels
        // a pending pause.
        sleepAction?.let(sleepHandler::removeCallbacks)
        val timer = loadSleepTimer(this) ?: return
        val action = Runnable {
            // The action acts only if the stored timer still equals the one it was posted for; a
            // timer replaced or cleared later never fires it.
            if (loadSleepTimer(this) == timer) {
                session?.player?.pause()
                saveSleepTimer(this, null)
            }
        }
        sleepAction = action
        // The deadline is on the uptime clock that postAtTime uses.
        sleepHandler.postAtTime(action, timer.uptimeDeadline)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val result = super.onStartCommand(intent, flags, startId)
        // Controllers send ACTION_SET_SLEEP_TIMER after saving a timer, so the pending action is
        // rebuilt from the saved value.
        if (intent?.action == ACTION_SET_SLEEP_TIMER) scheduleSleep()
        return result
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    private fun canUseFavorite(controller: MediaSession.ControllerInfo): Boolean =
        controller.isTrusted || controller.packageName == packageName && controller.isPackageNameVerified

    private fun favoriteId(item: MediaItem): String? {
        item.cachedRemoteTrack()?.let { track ->
            val extras = checkNotNull(item.mediaMetadata.extras)
            // Eligibility defaults to the opposite of directRemote when favoriteEligible is
            // absent.
            val eligible = extras.getBoolean(
                "favoriteEligible", !extras.getBoolean("directRemote")
            )
            return track.id.takeIf { eligible }
        }

        val mediaId = item.mediaId
        // Local items count only when the library contains their mediaId; otherwise there is no id
        // and no button.
        return mediaId.takeIf(localLibrary::containsTrack)
    }

    private fun favoriteIds(item: MediaItem): Set<String> =
        if (item.cachedRemoteTrack() != null) {
            // Remote favorites are a string set in preferences, and local favorites come from the
            // library's current value.
            remoteFavoritePreferences.getStringSet("ids", emptySet()) ?: emptySet()
        } else {
            localLibrary.favoriteChanges.value
        }

    internal fun updateFavoriteButton() {
        val player = session ?: return
        val item = player.player.currentMediaItem
        val id = item?.let(::favoriteId)
        // An empty list removes the button for items that can't be favorited.
        val buttons = if (item == null || id == null) {
            emptyList()
        } else {
            val favorite = id in favoriteIds(item)
            listOf(
                // Heart icon code points: filled / unfilled.
                CommandButton.Builder(if (favorite) 0xFE87D else 0xE87D)
                    .setDisplayName(if (favorite) "取消收藏" else "收藏")
                    .setSessionCommand(favoriteCommand)
                    .setSlots(CommandButton.SLOT_OVERFLOW)
                    .build()
            )
        }
        player.setMediaButtonPreferences(buttons)
    }

    private fun toggleCurrentFavorite(): Int {
        val player = session?.player ?: return SessionError.ERROR_INVALID_STATE
        val item = player.currentMediaItem ?: return SessionError.ERROR_INVALID_STATE
        val id = favoriteId(item) ?: return SessionError.ERROR_INVALID_STATE
        val ids = favoriteIds(item)
        val current = id in ids
        return try {
            // Local items return the library's own success flag; a false result maps to
            // ERROR_INVALID_STATE.
            if (item.cachedRemoteTrack() == null) {
                return if (localLibrary.setFavorite(id, !current)) SessionResult.RESULT_SUCCESS
                else SessionError.ERROR_INVALID_STATE
            }
            // A new set is built with minus or plus instead of editing the one returned by
            // getStringSet, which Android forbids changing. The "ids" listener then rebuilds the
            // button.
            remoteFavoritePreferences.edit()
                .putStringSet("ids", if (current) ids - id else ids + id)
                .apply()
            SessionResult.RESULT_SUCCESS
        } catch (e: Exception) {
            // Any exception thrown while toggling becomes ERROR_IO rather than failing the
            // command's future.
            SessionError.ERROR_IO
        }
    }

    override fun onDestroy() {
        // Handler callbacks and collectors are stopped before the player is released, so none of
        // them can touch a released player.
        sleepAction?.let(sleepHandler::removeCallbacks)
        sleepHandler.removeCallbacks(resumeAction)
        remoteFavoritePreferences.unregisterOnSharedPreferenceChangeListener(remoteFavoriteListener)
        queueScope.cancel()
        // The player is released before the session that wraps it.
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_SET_SLEEP_TIMER = "com.ixvavex.android.SET_SLEEP_TIMER"

        /**
         * With a buffer of one and DROP_OLDEST, tryEmit always succeeds and the newest artwork
         * wins. Emissions made while no service is collecting are lost.
         */
        private val artworkUpdates = MutableSharedFlow<Pair<String, ByteArray>>(
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

        internal fun publishArtwork(mediaId: String, artwork: ByteArray?) {
            // Null artwork is ignored and never clears existing artwork.
            if (artwork != null) artworkUpdates.tryEmit(mediaId to artwork)
        }
    }
}
