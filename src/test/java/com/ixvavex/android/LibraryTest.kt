/*
 * Tests the local library under Robolectric: adding a folder, browsing by folder, album and
 * artist, sorting, folder and song menus, disabling folders, and reading tags. musicFolder builds
 * a Music tree with one file in each of four audio formats plus a text file, and addFolder adds it
 * through addMusicFolder, waiting for its last song. Most tests work through ComposeTree and check
 * both the screen and MainActivity's state. The rest call LocalLibrary, sortedSongIds or
 * setFolderEnabled directly, which covers tag reading, missing sort keys and persistence across
 * recreation.
 */
package com.ixvavex.android

import android.app.Activity
import android.content.Intent
import com.ixvavex.stubs.FolderDocumentsProvider
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Album A holds the WAV and FLAC by the first artist. The root holds the MP3 and M4A by the
     * second artist (Album B) and a text file, each format tagged with its own keys. The MP3 track
     * "3/9" gives a number and a total.
     */
    private fun musicFolder(): File {
        val root = Files.createTempDirectory("music").toFile().resolve("Music")
        root.resolve("Album A").mkdirs()
        root.resolve("Album A/one.wav").writeBytes(TestAudio.wav("Wave Song", "Ann", "Album A"))
        root.resolve("Album A/two.flac").writeBytes(TestAudio.flac(mapOf("TITLE" to "Flac Song", "ARTIST" to "Ann", "ALBUM" to "Album A", "TRACKNUMBER" to "2")))
        root.resolve("three.mp3").writeBytes(TestAudio.mp3(mapOf("TIT2" to "Mp3 Song", "TPE1" to "Bob", "TALB" to "Album B", "TRCK" to "3/9")))
        root.resolve("four.m4a").writeBytes(TestAudio.m4a(mapOf("©nam" to "M4a Song", "©ART" to "Bob", "©alb" to "Album B", "trkn" to "4")))
        root.resolve("notes.txt").writeText("not audio")
        return root
    }

    // Waits for what runs off the main thread, such as an import.
    private fun ComposeTree.awaitText(text: String) = await("$text showing") { has(text) }

    /**
     * Waits on "M4a Song" so the scan has reached the folder's last song before the test goes on.
     */
    private fun addFolder() = addMusicFolder(musicFolder(), "M4a Song")

    @Test
    fun devicePageShowsAuthorizedFoldersAndRenamesTheDevice() {
        val (activity, ui) = addFolder()
        ui.click("设备")
        ui.awaitText("Music")
        ui.click("Music")
        ui.awaitText("Album A")
        // The Music folder directly holds three files (three.mp3, four.m4a and notes.txt); Album A
        // holds two.
        assertTrue(ui.has("3 个文件"))
        // Back from a sub-folder returns to its parent, then to the top list.
        ui.click("Album A")
        ui.awaitText("2 个文件")
        activity.onBackPressedDispatcher.onBackPressed()
        ui.awaitText("3 个文件")
        activity.onBackPressedDispatcher.onBackPressed()
        // The second back leaves the Music folder for the top list, where Album A no longer shows.
        assertFalse(ui.has("Album A"))
        ui.click("编辑设备名称")
        ui.type("Living room")
        ui.click("保存名称")
        assertTrue(ui.has("Living room"))
    }

    @Test
    fun addFolderScansItAndBrowsesByGroup() {
        val (activity, ui) = addFolder()
        assertTrue(listOf("Wave Song", "Flac Song", "Mp3 Song").all(ui::has))
        assertFalse(ui.has("此目录没有新增或更新的音频"))
        // A track's folder is its path from the picked folder's name, so files at the top get
        // "Music" and files in the sub-folder get "Music/Album A".
        assertEquals(setOf("Music/Album A", "Music"), activity.tracks.map { it.folder }.toSet())

        ui.click("专辑")
        assertTrue(ui.has("专辑：Album A") && ui.has("Album B") && !ui.has("Wave Song"))
        ui.click("Album B")
        assertTrue(ui.has("Mp3 Song") && ui.has("M4a Song") && !ui.has("Flac Song"))
        // An album's songs are numbered under its length (unknown here: Robolectric reads no durations);
        // a folder's show as compact rows with their source.
        assertTrue(ui.has("1") && ui.has("2"))
        ui.awaitText("时长未知")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(ui.has("Album A") && !ui.has("Mp3 Song"))
        ui.click("歌手")
        ui.click("Bob")
        assertTrue(ui.has("Mp3 Song") && ui.has("M4a Song") && !ui.has("Wave Song"))
        // The artist's albums open the album; back returns to the artist.
        ui.awaitText("Album B")
        ui.click("Album B")
        // The album page has been reached once the artist's name is no longer on screen.
        ui.await("album") { ui.has("时长未知") && !ui.has("Bob") }
        activity.onBackPressedDispatcher.onBackPressed()
        ui.await("artist again") { ui.has("Bob") && ui.has("Album B") && ui.has("Mp3 Song") }
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(ui.has("Ann") && !ui.has("Mp3 Song"))

        // An open folder's actions: a second scan finds nothing new, it can be left out of search
        // and radio and taken back, and it plays.
        ui.click("文件夹")
        ui.click("Album A")
        ui.awaitText("Ann · 本地来源")
        ui.click("重新扫描")
        ui.awaitText("此目录没有新增或更新的音频")
        // A rescan adds no duplicates, and the text file never became a track, so there are still
        // four.
        assertEquals(4, activity.tracks.size)
        ui.click("停用")
        // Disabled folders are stored by the same relative path as a track's folder.
        assertTrue("Music/Album A" in activity.disabledFolders.value)
        ui.click("启用")
        assertTrue(activity.disabledFolders.value.isEmpty())
        ui.await("connection") { activity.controller != null }
        ui.click("播放")
        // Playing the open folder queues only its own two songs, not the root's.
        ui.await("folder playing") { activity.queue.map { it.title }.toSet() == setOf("Wave Song", "Flac Song") }
    }

    @Test
    fun songsSortFromTheSortMenuByEachKeyBothWays() {
        val (_, ui) = addFolder()
        val titles = listOf("Wave Song", "Flac Song", "Mp3 Song", "M4a Song")
        // The titles in screen order, which is the order of the song list.
        fun order() = ui.texts().filter { it in titles }
        fun sortBy(key: String) { ui.click("排序"); ui.clickLast(key) }
        // Titles starting with M belong to the second artist's files, so titles stand in for
        // artist order.
        fun artists() = order().map { if (it.startsWith("M")) "Bob" else "Ann" }
        // Picking the current key again turns the order around; another key keeps the direction.
        sortBy("标题 ↑")
        // Title was the key and ascending was the direction, so picking "标题 ↑" turns the list
        // descending.
        assertEquals(titles.sortedDescending(), order())
        sortBy("标题 ↓")
        assertEquals(titles.sorted(), order())
        sortBy("歌手")
        // A new key keeps the ascending direction that the last title pick set, so the first
        // artist's songs come first.
        assertEquals(listOf("Ann", "Ann", "Bob", "Bob"), artists())
        sortBy("歌手 ↑")
        assertEquals(listOf("Bob", "Bob", "Ann", "Ann"), artists())
        sortBy("专辑")
        // The last artist pick left the order descending, which album keeps, so Album B's two
        // songs lead.
        assertEquals(setOf("Mp3 Song", "M4a Song"), order().take(2).toSet())
        sortBy("专辑 ↓")
        assertEquals(setOf("Wave Song", "Flac Song"), order().take(2).toSet())
        sortBy("添加时间")
        sortBy("添加时间 ↑")
        // The added-time key is only checked to keep all four rows and the sort control.
        assertTrue(ui.has("排序") && order().size == 4)
    }

    @Test
    fun folderAndSongMenusRunTheirActions() {
        val (activity, ui) = addFolder()
        ui.await("connection") { activity.controller != null }
        ui.click("文件夹")
        ui.awaitText("Album A")
        // The folder rows, Music then Album A, each with its menu.
        fun albumMenu(item: String) { ui.clickNth("文件操作", 1); ui.clickLast(item) }
        albumMenu("停用")
        ui.await("disabled") { "Music/Album A" in activity.disabledFolders.value }
        albumMenu("启用")
        ui.await("enabled") { activity.disabledFolders.value.isEmpty() }
        albumMenu("重新扫描")
        ui.awaitText("此目录没有新增或更新的音频")
        albumMenu("播放此文件夹")
        ui.await("folder playing") { activity.queue.map { it.title }.toSet() == setOf("Wave Song", "Flac Song") }
        albumMenu("删除文件夹")
        // Either the confirm button appears or the menu has closed, leaving one "删除文件夹" on screen;
        // "关闭" then dismisses it without deleting.
        ui.await("delete choices") { ui.has("永久删除") || ui.texts().count { it == "删除文件夹" } == 1 }
        ui.click("关闭")
        // A song row's menu in an open folder: its favourite mark and its actions.
        ui.clickNth("Album A", 0)
        ui.awaitText("Ann · 本地来源")
        ui.clickNth("文件操作", 0)
        ui.clickLast("收藏")
        ui.await("favourite") { activity.favorites.size == 1 }
        // Its info page shows that song's tags, and back returns to the folder.
        ui.clickNth("文件操作", 0)
        ui.clickLast("歌曲信息")
        // The info page shows a bit-depth field and the song's artist and album on one line.
        ui.await("song info") { ui.has("位深") && ui.has("Ann · Album A") }
        activity.onBackPressedDispatcher.onBackPressed()
        ui.awaitText("Ann · 本地来源")
        ui.clickNth("文件操作", 0)
        ui.clickLast("加入歌单")
        ui.await("playlist choice") { ui.has("新建并加入") }
    }

    @Test
    fun aDisabledFolderIsLeftOutOfSearchAndSuggestions() {
        val (_, ui) = addFolder()
        val titles = setOf("Wave Song", "Flac Song", "Mp3 Song", "M4a Song")
        // Goes back to the folder list each time, because search and the home page move away from
        // it.
        fun albumMenu(item: String) { ui.click("文件夹"); ui.awaitText("Album A"); ui.clickNth("文件操作", 1); ui.clickLast(item) }
        // Searching for lowercase "song" finds titles spelled "Song", so results come back
        // whatever the letter case.
        fun found(): Set<String> {
            ui.click("搜索")
            ui.type("song")
            ui.await("results") { ui.texts().any(titles::contains) }
            return ui.texts().filter(titles::contains).toSet().also { ui.click("返回") }
        }
        // The suggestion rows lie between "换一批" and the "最近添加" heading.
        fun suggested() = ui.texts().let { it.drop(it.indexOf("换一批") + 1).takeWhile { text -> text != "最近添加" } }.filter(titles::contains).toSet()
        albumMenu("停用")
        assertFalse(found().any { it == "Wave Song" || it == "Flac Song" })
        ui.click("首页")
        // With Album A disabled, only the two root songs can be suggested, and a reshuffle still
        // draws only from them.
        assertEquals(setOf("Mp3 Song", "M4a Song"), suggested())
        ui.click("换一批")
        assertEquals(setOf("Mp3 Song", "M4a Song"), suggested())
        ui.click("音乐库")
        albumMenu("启用")
        assertTrue("Flac Song" in found())
    }

    @Test
    fun tagsLeftUnreadAtImportAreReadWhenTheLibraryLoads() {
        val first = PlaybackHost.launch().get()
        // 64 zero bytes carry no tags, so the title falls back to the file name without its
        // extension.
        val track = first.library.import("broken.wav", ByteArray(64).inputStream())
        assertEquals("broken", track.title)
        // Real tags are written over the library's copy before a second activity loads the
        // library.
        track.file.writeBytes(TestAudio.wav("Fixed Song", "Ann", "Album", 1.0))
        val activity = PlaybackHost.launch().get()
        val ui = ComposeTree(activity)
        ui.click("音乐库")
        // The notice gives the count of songs whose tags were updated and their titles.
        ui.await("tags read") { ui.has("Fixed Song") && ui.has("已更新 1 首歌曲的标签：Fixed Song") }
    }

    @Test
    fun tagsOfEachFormatAreRead() {
        // Uses LocalLibrary directly, with no activity, so each import returns its parsed track.
        val library = LocalLibrary(Files.createTempDirectory("library").toFile())
        fun import(name: String, data: ByteArray) = library.import(name, data.inputStream())
        // The WAV carries RIFF INFO values and an id3 chunk with a track number and album artist
        // but no track artist.
        val wav = import("a.wav", TestAudio.wav("W", "WA", "WB", id3 = TestAudio.id3(mapOf("TRCK" to "7", "TPE2" to "Band"))))
        // The id3 chunk comes before RIFF INFO: its album artist stands in for the artist.
        assertEquals(listOf("W", "Band", "WB"), listOf(wav.title, wav.artist, wav.album))
        assertEquals(7, wav.trackNumber)
        assertEquals("Band", wav.albumArtist)
        // TPOS "2/2" gives disc 2, and TYER gives the year.
        val mp3 = import("b.mp3", TestAudio.mp3(mapOf("TIT2" to "M", "TPE2" to "Band", "TALB" to "MB", "TYER" to "1999", "TPOS" to "2/2")))
        // Without a track artist the album artist stands in.
        assertEquals(listOf("M", "Band", "MB", "1999"), listOf(mp3.title, mp3.artist, mp3.album, mp3.year))
        assertEquals(2, mp3.discNumber)
        val flac = import("c.flac", TestAudio.flac(mapOf("TITLE" to "F", "ARTIST" to "FA", "ALBUM" to "FB")))
        assertEquals(listOf("F", "FA", "FB"), listOf(flac.title, flac.artist, flac.album))
        // The M4A has an album-artist atom (aART) and no ©ART, which gives its artist.
        val m4a = import("d.m4a", TestAudio.m4a(mapOf("©nam" to "A", "aART" to "AA", "©alb" to "AB", "trkn" to "5")))
        assertEquals(listOf("A", "AA", "AB"), listOf(m4a.title, m4a.artist, m4a.album))
        assertEquals(5, m4a.trackNumber)
        // Untagged audio takes its file name.
        assertEquals("plain", import("plain.mp3", ByteArray(64)).title)
    }

    @Test
    fun songSortKeepsMissingKeysLastInBothDirections() {
        val dir = Files.createTempDirectory("sort").toFile()
        // Only id, title, file and an optional artist are set, so the artist key can be missing.
        fun track(id: String, title: String, artist: String?) = LocalTrack(id, title, File(dir, id), artist = artist)
        val tracks = listOf(track("1", "b", "Zed"), track("2", "a", null), track("3", "c", "Amy"))
        val remote = androidx.compose.runtime.mutableStateOf(emptyList<RemoteTrack>())
        val ascending = androidx.compose.runtime.mutableStateOf(true)
        // Key 0 sorts by title (a, b, c, giving 2, 1, 3). Key 1 sorts by artist, giving Amy, then
        // Zed, then the track with no artist (3, 1, 2).
        assertEquals(listOf("2", "1", "3"), sortedSongIds(tracks, remote, 0, ascending))
        assertEquals(listOf("3", "1", "2"), sortedSongIds(tracks, remote, 1, ascending))
        ascending.value = false
        // Descending gives Zed, then Amy, and the track with no artist stays last (1, 3, 2).
        assertEquals(listOf("1", "3", "2"), sortedSongIds(tracks, remote, 1, ascending))
    }

    @Test
    fun disablingAFolderIsRememberedAndUndone() {
        val controller = PlaybackHost.launch()
        controller.get().setFolderEnabled("Music", false)
        // recreate() builds a new activity, so the disabled folder is read back from what was
        // saved.
        controller.recreate()
        assertTrue("Music" in controller.get().disabledFolders.value)
        controller.get().setFolderEnabled("Music", true)
        assertFalse("Music" in controller.get().disabledFolders.value)
    }
}
