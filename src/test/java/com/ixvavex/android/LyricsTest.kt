/*
 * Drives the lyrics page of MainActivity through ComposeTree, using WAV files written by
 * TestAudio. The first test gives three songs lyrics from three sources: an entry saved through
 * activity.lyrics, an ID3 USLT frame inside the file, and an .lrc file beside it. It then checks
 * that each song shows its own lines, that tapping a line seeks, and that 保存 writes the lines into
 * the tag. The second test points the "lyricsServer" setting at a LyricsServer and covers
 * automatic fetching, manual search, apply, undo, timing offset and delete. Both tests go through
 * openLyrics, which needs a paused song before its swipe.
 */
package com.ixvavex.android

import com.ixvavex.stubs.LyricsServer
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    /**
     * Builds two LRC lines, at 0 s and 20 s. For example, lines("Saved") gives "[00:00.00]Saved
     * first\n[00:20.00]Saved second\n", so a test can look for "Saved second" and expect a seek to
     * 20 000 ms.
     */
    private fun lines(first: String) = "[00:00.00]$first first\n[00:20.00]$first second\n"

    // Plays a song, paused, and swipes from the player to the lyrics page.
    private fun openLyrics(activity: MainActivity, ui: ComposeTree, title: String) {
        // Mode 2 is repeat-one, so the song cannot run out and move on while the lyrics page is
        // checked.
        activity.setPlaybackMode(2)
        // The library tab is opened only when the song's title is not already on screen.
        if (!ui.has(title)) ui.click("音乐库")
        ui.click(title)
        // await polls until playback has started and the current audioInfo belongs to this title,
        // not to an earlier song.
        ui.await("playing $title") { activity.playing && activity.audioInfo?.title == title }
        activity.toggle()
        ui.await("paused") { !activity.playing }
        val view = activity.window.decorView
        // Drags leftward across the vertical middle of the decor view, from 80 % to 10 % of its
        // width, which moves from the player to the lyrics page.
        ui.swipe(view.width * 0.8f, view.height / 2f, view.width * 0.1f, view.height / 2f)
    }

    @Test
    fun savedEmbeddedAndSidecarLyricsFollowPlaybackAndSaveToTheTag() {
        // The folder is named Music inside a fresh temp directory, and addMusicFolder serves it
        // through the folder picker.
        val folder = Files.createTempDirectory("music").toFile().resolve("Music").apply { mkdirs() }
        folder.resolve("one.wav").writeBytes(TestAudio.wav("Sidecar Song", "Ann", "A", 30.0))
        folder.resolve("one.lrc").writeText(lines("Sidecar"))
        // The USLT value starts with the language code eng and a NUL, followed by the LRC text.
        folder.resolve("two.wav").writeBytes(TestAudio.wav("Embedded Song", "Ann", "A", 30.0, TestAudio.id3(mapOf("USLT" to "eng\u0000" + lines("Embedded")))))
        folder.resolve("three.wav").writeBytes(TestAudio.wav("Saved Song", "Ann", "A", 30.0))
        val (activity, ui) = addMusicFolder(folder, "Saved Song")
        // Saved lyrics are keyed by track id, which can only be looked up after addMusicFolder has
        // waited for the scan to list the song.
        activity.lyrics.save(activity.tracks.first { it.title == "Saved Song" }.id, lines("Saved").byteInputStream())

        openLyrics(activity, ui, "Saved Song")
        ui.await("saved lyrics") { ui.has("Saved first") }
        ui.click("Saved second")
        // "Saved second" is stamped 20 s, and the range allows up to 500 ms past that point.
        ui.await("seek to the line") { activity.position() in 20_000..20_500 }
        for (title in listOf("Embedded", "Sidecar")) {
            // playQueueSong switches songs while the lyrics page stays open, and each song must
            // show its own second line.
            activity.playQueueSong(activity.tracks.first { it.title == "$title Song" }.id)
            ui.await("$title lyrics") { ui.has("$title second") }
        }
        // Saving writes the lines into the original file's tag, and into the app's copy.
        ui.click("保存")
        // Sidecar Song is the last song played, so 保存 applies to its lines.
        ui.await("written") { activity.message.value == "歌词已写入歌曲标签" }
        // The .lrc text now sits in the tag of one.wav in the source folder, and the next line
        // finds it in the app's copy (track.file) as well.
        assertTrue(EmbeddedLyrics.read(folder.resolve("one.wav"))!!.contains("Sidecar second"))
        assertTrue(EmbeddedLyrics.read(activity.tracks.first { it.title == "Sidecar Song" }.file)!!.contains("Sidecar first"))
    }

    @Test
    fun onlineLyricsAreFoundAppliedUndoneShiftedAndDeleted() {
        // The served files carry ti, ar and length headers. Auto's length of 0:30 matches the 30 s
        // song, Online's 1:40 does not, and Other has a different title and artist.
        val served = Files.createTempDirectory("lrclib").toFile()
        served.resolve("auto.lrc").writeText("[ti:Auto Song]\n[ar:Ann]\n[length:0:30]\n" + lines("Auto"))
        served.resolve("online.lrc").writeText("[ti:Online Song]\n[ar:Ann]\n[al:Live]\n[length:1:40]\n" + lines("Online"))
        served.resolve("other.lrc").writeText("[ti:Other]\n[ar:Bob]\n" + lines("Other"))
        // The server URL is committed to the "settings" preferences before launch, so the app
        // reads it from its first start.
        LyricsServer(served).use { server ->
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("lyricsServer", server.url).commit()
            val activity = PlaybackHost.launch().get()
            // Imports the two songs without lyrics, and reloadTracks makes them appear in
            // activity.tracks.
            listOf("Auto Song", "Online Song").forEach { activity.library.import("$it.wav", TestAudio.wav(it, "Ann", "A", 30.0).inputStream()) }
            activity.reloadTracks()
            val ui = ComposeTree(activity)
            ui.await("connection") { activity.controller != null }
            val auto = activity.tracks.first { it.title == "Auto Song" }.id
            val online = activity.tracks.first { it.title == "Online Song" }.id

            // Playing a song without lyrics fetches a match that agrees in title, artist and length.
            activity.setPlaybackMode(2)
            // Mode 2 (repeat-one) keeps Auto Song playing while the automatic lookup runs.
            ui.click("音乐库")
            ui.click("Auto Song")
            // Waits until the fetched lyrics are both stored for the track and loaded as the
            // current lyrics.
            ui.await("automatic lyrics") { activity.lyrics.hasSavedLyrics(auto) && activity.currentLyrics.isNotEmpty() }
            // Leaves the player, so openLyrics finds the song list again.
            activity.onBackPressedDispatcher.onBackPressed()

            openLyrics(activity, ui, "Online Song")
            ui.await("no lyrics") { ui.has("暂无同步歌词") }
            // Online's length does not match the song, so nothing was fetched for it
            // automatically.
            assertFalse(activity.lyrics.hasSavedLyrics(online))
            ui.click("搜索歌词")
            // The first click opens the search, and the third node labelled 搜索歌词 starts it.
            ui.clickNth("搜索歌词", 2)
            ui.await("candidates") { ui.has("Online Song – Ann") }
            // Other has a different title and artist, so it is never offered as a candidate.
            assertFalse(ui.has("Other – Bob"))
            ui.click("Online Song – Ann")
            ui.click("使用歌词")
            ui.await("applied") { ui.has("Online second") && ui.has("撤销歌词替换") }
            ui.click("撤销歌词替换")
            ui.await("undone") { ui.has("暂无同步歌词") }
            // Undo removes the applied lyrics from storage as well as from the page.
            assertFalse(activity.lyrics.hasSavedLyrics(online))
            // type replaces the text in the search field.
            ui.type("Nothing Like It")
            ui.clickNth("搜索歌词", 2)
            ui.await("no match") { ui.has("未找到匹配歌词") }

            ui.type("Online Song")
            ui.clickNth("搜索歌词", 2)
            ui.await("candidates again") { ui.has("Online Song – Ann") }
            ui.click("Online Song – Ann")
            ui.click("使用歌词")
            // Closes the search sheet, and the applied lines remain shown.
            ui.click("关闭")
            ui.await("lyrics") { ui.has("Online first") }
            ui.click("调整歌词时间")
            ui.click("提前 0.5 秒")
            ui.click("完成")
            // Offsets are stored per track id in "lyricOffsets", and one press of 提前 0.5 秒 stores
            // 500.
            assertEquals(500L, activity.getSharedPreferences("lyricOffsets", 0).getLong(online, 0))
            ui.click("删除歌词")
            // The second node labelled 删除歌词 confirms the delete.
            ui.clickNth("删除歌词", 1)
            ui.await("deleted") { ui.has("暂无同步歌词") }
            assertFalse(activity.lyrics.hasSavedLyrics(online))
        }
    }
}
