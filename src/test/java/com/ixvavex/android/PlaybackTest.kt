package com.ixvavex.android

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private fun ComposeTree.await(what: String, condition: () -> Boolean) {
        repeat(300) { if (condition()) return; idle(); Thread.sleep(20) }
        error("$what never happened: ${texts()}")
    }

    private fun start(vararg songs: Pair<String, Double>): Pair<MainActivity, ComposeTree> {
        val activity = PlaybackHost.launch().get()
        val dir = Files.createTempDirectory("songs").toFile()
        songs.forEach { (title, seconds) -> activity.library.import("$title.wav", TestAudio.wav(title, "Ann", "Album", seconds).inputStream()) }
        activity.reloadTracks()
        val ui = ComposeTree(activity)
        ui.await("connection") { activity.controller != null }
        ui.click("音乐库")
        return activity to ui
    }

    @Test
    fun tappingASongPlaysItAndTheControlsDriveIt() {
        val (activity, ui) = start("Song A" to 3.0, "Song B" to 3.0, "Song C" to 3.0)
        ui.click("Song B")
        ui.await("playing") { activity.playing && activity.queueCurrentId != null }
        assertEquals(listOf("Song A", "Song B", "Song C"), activity.queue.map { it.title })
        assertTrue(ui.has("暂停"))
        ui.await("moving position") { activity.position() > 300 }
        ui.click("暂停")
        ui.await("pause") { !activity.playing }
        ui.click("播放")
        ui.await("resume") { activity.playing }
        ui.click("下一首")
        ui.await("next") { activity.audioInfo?.title == "Song C" }
        ui.click("上一首")
        ui.await("previous") { activity.audioInfo?.title == "Song B" }
        activity.seek(0.5f)
        ui.await("seek") { activity.position() in 1300..2600 }
    }
}
