/*
 * Drives the player through MainActivity and ComposeTree with WAV songs imported into the library.
 * start launches the app through PlaybackHost, keeps the service controller, imports the songs,
 * waits for the MediaController, sets repeat-one and opens the library. The tests cover the
 * transport buttons, the mode, speed and sleep-timer controls, queue edits, resuming long tracks,
 * the queue after a relaunch, the favourite session command, song info and the output picker.
 */
package com.ixvavex.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    private lateinit var service: org.robolectric.android.controller.ServiceController<PlaybackService>

    private fun start(vararg songs: Pair<String, Double>): Pair<MainActivity, ComposeTree> {
        val activity = PlaybackHost.launch().get()
        service = PlaybackHost.last!!
        val dir = Files.createTempDirectory("songs").toFile()
        // Each pair gives a title and a length in seconds, and every song gets artist Ann and
        // album Album.
        songs.forEach { (title, seconds) -> activity.library.import("$title.wav", TestAudio.wav(title, "Ann", "Album", seconds).inputStream()) }
        activity.reloadTracks()
        val ui = ComposeTree(activity)
        ui.await("connection") { activity.controller != null }
        // Robolectric's audio output takes samples as fast as they come, so a song is over in a
        // moment: each test starts in repeat-one mode, which keeps the queue where it was tapped.
        activity.setPlaybackMode(2)
        // Every test begins on the library tab.
        ui.click("音乐库")
        return activity to ui
    }

    @Test
    fun tappingASongPlaysItAndTheControlsDriveIt() {
        val (activity, ui) = start("Song A" to 30.0, "Song B" to 30.0, "Song C" to 30.0)
        ui.click("Song B")
        ui.await("playing") { activity.playing && activity.queueCurrentId != null }
        // Tapping Song B queues the whole library in order, with B as the current song.
        assertEquals(listOf("Song A", "Song B", "Song C"), activity.queue.map { it.title })
        assertTrue(ui.has("暂停"))
        // A position past 300 ms shows that playback is advancing.
        ui.await("moving position") { activity.position() > 300 }
        ui.click("暂停")
        ui.await("pause") { !activity.playing }
        ui.click("播放")
        ui.await("resume") { activity.playing }
        // Paused at the start of the song, previous goes back a song rather than to the start.
        ui.click("暂停")
        ui.await("paused again") { !activity.playing }
        ui.click("下一首")
        // Next from B lands on C.
        ui.await("next") { activity.audioInfo?.title == "Song C" }
        activity.seekToMs(0)
        // Previous is tested only once the position is under one second.
        ui.await("at the start") { activity.position() < 1000 }
        ui.click("上一首")
        ui.await("previous") { activity.audioInfo?.title == "Song B" }
        // seek takes a fraction of the duration: 0.5 of 30 s is 15 000 ms, checked within one
        // second either way.
        activity.seek(0.5f)
        ui.await("seek") { activity.position() in 14_000..16_000 }
    }

    @Test
    fun modesSpeedAndSleepTimer() {
        val (activity, ui) = start("Song A" to 30.0, "Song B" to 30.0)
        ui.click("Song A")
        ui.await("playing") { activity.playing }
        // Starts from mode 0. Each label names the current mode, and a click on it moves on: 顺序播放
        // to repeat-all, 列表循环 to repeat-one, 单曲循环 to shuffle.
        activity.setPlaybackMode(0)
        ui.click("顺序播放")
        assertEquals(androidx.media3.common.Player.REPEAT_MODE_ALL, activity.controller!!.repeatMode)
        ui.click("列表循环")
        assertEquals(androidx.media3.common.Player.REPEAT_MODE_ONE, activity.controller!!.repeatMode)
        ui.click("单曲循环")
        ui.await("shuffle") { activity.controller!!.shuffleModeEnabled && ui.has("随机播放") }
        // Each speed of the speed menu, then back to 1×.
        listOf("0.75×", "1.25×", "1.5×", "2×").fold("1×") { shown, speed ->
            ui.click(shown)
            // The fold first clicks the label currently shown to open the menu, starting with 1×,
            // then picks the speed. That speed's label becomes the next step's starting point.
            ui.clickLast(speed)
            // playbackSpeedLabel formats the controller's speed, so 0.75 must read "0.75×", and
            // the reset entry must show while the speed is not 1.
            ui.await(speed) { com.ixvavex.shared.playbackSpeedLabel(activity.currentPlaybackSpeed.toDouble()) == speed && ui.has("恢复 1× 播放") }
            speed
        }
        ui.click("恢复 1× 播放")
        ui.await("normal speed") { activity.currentPlaybackSpeed == 1f && ui.has("1×") }
        // The timer's label tells its state at once.
        ui.click("睡眠定时")
        ui.click("30 分钟")
        // The label and the stored timer both change at once, without waiting.
        assertTrue(ui.has("睡眠定时中") && loadSleepTimer(activity) != null)
        ui.click("睡眠定时中")
        ui.click("关闭定时")
        assertTrue(ui.has("睡眠定时") && !ui.has("睡眠定时中") && loadSleepTimer(activity) == null)
        ui.click("睡眠定时")
        ui.click("15 分钟")
        // Drains every service intent the app has started, so the set-timer intent can be found
        // and sent again.
        val started = generateSequence { org.robolectric.Shadows.shadowOf(activity.application).nextStartedService }.toList()
        assertTrue(started.any { it.action == PlaybackService.ACTION_SET_SLEEP_TIMER })
        val deadline = loadSleepTimer(activity)!!.uptimeDeadline - android.os.SystemClock.uptimeMillis()
        // A 15-minute timer leaves a deadline between 14 and 15 minutes from now.
        assertTrue(deadline in 14 * 60_000L..15 * 60_000L)
        // At the stored deadline the service pauses playback and forgets the timer.
        assertTrue(activity.playing)
        // Stores a deadline one second away and redelivers the set-timer intent to the service,
        // which then acts on the stored deadline.
        saveSleepTimer(activity, SleepTimer(android.os.SystemClock.uptimeMillis() + 1_000L))
        PlaybackHost.last!!.withIntent(started.first { it.action == PlaybackService.ACTION_SET_SLEEP_TIMER }).startCommand(0, 1)
        ui.await("paused at the deadline") { !activity.playing && loadSleepTimer(activity) == null && ui.has("睡眠定时") }
    }

    @Test
    @Config(qualifiers = "w411dp")
    fun queueMovesRemovesAndClears() {
        // The queue starts as ABCDE with A current. The arrows, 移除 and 更多操作 rows count only the
        // songs after A. The steps are: B down gives ACBDE, D up gives ACDBE, C removed gives
        // ADBE, B to the top gives ABDE, B to the end gives ADEB, B dragged up gives ABDE, E
        // removed gives ABD, D swiped away gives AB, and clearing leaves A.
        val (activity, ui) = start("A" to 30.0, "B" to 30.0, "C" to 30.0, "D" to 30.0, "E" to 30.0)
        fun titles() = activity.queue.map { it.title }.joinToString("")
        ui.click("A")
        ui.await("playing A") { activity.queue.size == 5 && activity.queueCurrentId == activity.queue[0].id }
        ui.click("队列")
        ui.clickNth("↓", 0)
        ui.await("moved down") { titles() == "ACBDE" }
        ui.clickNth("↑", 2)
        ui.await("moved up") { titles() == "ACDBE" }
        ui.clickNth("移除", 0)
        ui.await("removed") { titles() == "ADBE" }
        // A song's menu puts it first or last among the songs to come, or takes it out.
        ui.clickNth("更多操作", 1)
        ui.clickLast("置顶")
        ui.await("first from the menu") { titles() == "ABDE" }
        ui.clickNth("更多操作", 0)
        ui.clickLast("移到末尾")
        ui.await("last from the menu") { titles() == "ADEB" }
        // A drag up on a song's handle, at an ordinary pace, puts it first among the songs to come.
        val handle = ui.nodes().last { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("更多操作") }.boundsInWindow
        // The last 更多操作 node is B's, since B is last in ADEB, and the drag lifts it 300 px.
        ui.swipe(handle.center.x, handle.center.y, handle.center.x, handle.center.y - 300f)
        ui.await("dragged first") { titles() == "ABDE" }
        ui.clickNth("更多操作", 2)
        ui.clickLast("从队列移除")
        ui.await("removed from the menu") { titles() == "ABD" }
        // A swipe towards the start removes a song too.
        val row = ui.nodes().last { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "D" } }.boundsInWindow
        // Swipes from the row's right edge to x = 0.
        ui.swipe(row.right, row.center.y, 0f, row.center.y)
        ui.await("swiped away") { titles() == "AB" }
        ui.click("清空队列")
        // Clearing keeps the song that is playing.
        ui.await("cleared") { activity.queue.map { it.title } == listOf("A") }
    }

    @Test
    fun longTrackResumesWhereItWasLeft() {
        val (activity, ui) = start("Long" to 80.0)
        // A 1-minute threshold makes the 80-second song count as long.
        activity.getSharedPreferences("resume", 0).edit().putInt("thresholdMinutes", 1).commit()
        ui.click("Long")
        // Pausing keeps the position where the seek puts it.
        activity.controller!!.pause()
        ui.await("ready") { activity.duration() > 60_000 }
        activity.seekToMs(40_000)
        ui.await("seek") { activity.position() == 40_000L }
        // Runs up to six seconds of delayed main-thread work, which the next await needs in order
        // to see the position stored.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS)
        // The position is stored under a key ending in ".position", with the value 40 000.
        ui.await("saved position") { activity.getSharedPreferences("resume", 0).all.any { it.key.endsWith(".position") && it.value == 40_000L } }
        // Clears the queue, so tapping Long again starts a fresh item that reads the stored
        // position.
        activity.controller!!.clearMediaItems()
        ui.click("Long")
        ui.await("resumed") { activity.position() >= 40_000 }
        // With 长曲目续播 off it starts from the beginning.
        activity.getSharedPreferences("resume", 0).edit().putInt("thresholdMinutes", 0).commit()
        // A threshold of 0 turns resuming off, and clearing again gives the next tap a fresh item.
        activity.controller!!.clearMediaItems()
        // Robolectric plays a song in a moment: the position is read as the song goes in.
        val startedAt = mutableListOf<Long>()
        activity.controller!!.addListener(object : androidx.media3.common.Player.Listener {
            override fun onMediaItemTransition(mediaItem: androidx.media3.common.MediaItem?, reason: Int) {
                // Records the position each time an item starts.
                if (mediaItem != null) startedAt += activity.position()
            }
        })
        ui.click("Long")
        // The first start is before the position saved earlier.
        assertTrue(startedAt.first() < 40_000)
    }

    @Test
    fun theQueueComesBackAfterARestart() {
        val (activity, ui) = start("A" to 30.0, "B" to 30.0, "C" to 30.0)
        ui.click("B")
        ui.await("playing B") { activity.queue.size == 3 && activity.queue.firstOrNull { it.id == activity.queueCurrentId }?.title == "B" }
        // A second launch ends the previous service and starts a new activity, whose queue and
        // current song must come back from storage.
        val again = PlaybackHost.launch().get()
        ComposeTree(again).await("queue back") {
            again.queue.map { it.title } == listOf("A", "B", "C") && again.queue.firstOrNull { it.id == again.queueCurrentId }?.title == "B"
        }
    }

    @Test
    fun notificationFavouriteCommandTogglesTheFavourite() {
        val (activity, ui) = start("Loved" to 2.0)
        ui.click("Loved")
        ui.await("playing") { activity.playing }
        // The same custom command is sent twice, turning the favourite on and then off again.
        val command = androidx.media3.session.SessionCommand("com.ixvavex.android.TOGGLE_FAVORITE", android.os.Bundle.EMPTY)
        activity.controller!!.sendCustomCommand(command, android.os.Bundle.EMPTY)
        ui.await("favourite") { activity.favorites.size == 1 }
        activity.controller!!.sendCustomCommand(command, android.os.Bundle.EMPTY)
        ui.await("not favourite") { activity.favorites.isEmpty() }
    }

    @Test
    fun songInfoShowsWhatTheFileTells() {
        val (activity, ui) = start("Info" to 30.0)
        ui.click("Info")
        ui.await("playing") { activity.playing }
        ui.click("歌曲信息")
        // Robolectric's MediaExtractor knows no files; the WAV header still gives the bit depth.
        ui.await("bit depth") { ui.has("位深") && ui.has("16 bit") }
        // Back closes the info page and returns to the player.
        activity.onBackPressedDispatcher.onBackPressed()
        ui.await("player") { ui.has("下一首") && !ui.has("位深") }
    }

    @Test
    fun theOutputPickerListsTheDevicesAudioRoutes() {
        val (activity, ui) = start("Song A" to 30.0)
        ui.click("Song A")
        ui.await("playing") { activity.playing }
        ui.click("选择输出设备")
        ui.await("picker") { ui.has("音频输出") }
        val router = activity.getSystemService(android.media.MediaRouter::class.java)!!
        val speaker = router.getSelectedRoute(android.media.MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
        // The route selected for live audio is listed with the suffix "· 当前输出".
        assertTrue(ui.has("${speaker.name} · 当前输出"))
        ui.click("关闭")
        assertFalse(ui.has("音频输出"))
    }
}
