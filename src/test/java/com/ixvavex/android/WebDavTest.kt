/*
 * Runs the WebDAV client and the app against real Apache servers that hold generated WAV files.
 * The first test uses the client alone to check a folder listing, a ranged read and the error from
 * a wrong password. The second saves two servers in turn, scans each into one remote library, then
 * plays a search hit. The third drives the device page of one server through listing, playback, a
 * download while streaming, a scan and lyrics written back into the file.
 */
package com.ixvavex.android

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class WebDavTest {
    @Test
    fun listsFoldersReadsRangesAndRefusesAWrongPassword() {
        val root = Files.createTempDirectory("dav").toFile()
        val song = TestAudio.wav("Dav Song", "Ann", "Live", 2.0)
        // The "&" and the space in the folder name must survive into the listed name and into the
        // URL used to open the folder.
        File(root, "Live & Loud").mkdirs()
        File(root, "Live & Loud/song.wav").writeBytes(song)
        WebDavServer(root).use { server ->
            val client = client(SavedWebDav(server.url, "ann", "secret"))
            val top = client.list()
            assertEquals(listOf("Live & Loud"), top.map { it.name })
            assertTrue(top.single().directory)
            val inside = client.list(top.single().url)
            assertEquals("song.wav", inside.single().name)
            assertEquals(song.size.toLong(), inside.single().size)
            // Reading 1000 bytes from offset 100 must return exactly bytes 100 to 1099, while size
            // reports the whole file's length, not the range.
            val range = client.readRange(inside.single().url, 100, 1000)
            assertArrayEquals(song.copyOfRange(100, 1100), range.bytes)
            assertEquals(song.size.toLong(), range.size)
            val refused = runCatching { client(SavedWebDav(server.url, "ann", "wrong")).list() }.exceptionOrNull()
            // A wrong password surfaces as DavHttpError with HTTP status 401 and a message asking
            // the user to check the account, password and folder permissions.
            assertEquals(401, (refused as DavHttpError).status)
            assertEquals("请检查账号、密码和目录权限", refused.message)
        }
    }

    @Test
    fun scanningTwoServersIndexesBothWithTheirTags() {
        val first = Files.createTempDirectory("dav1").toFile().apply { File(this, "Live").mkdirs(); File(this, "Live/a.wav").writeBytes(TestAudio.wav("First Song", "Ann", "Live", 1.0)) }
        val second = Files.createTempDirectory("dav2").toFile().apply { File(this, "b.wav").writeBytes(TestAudio.wav("Second Song", "Bob", "Studio", 1.0)) }
        WebDavServer(first).use { one ->
            WebDavServer(second).use { two ->
                val activity = PlaybackHost.launch().get()
                val ui = ComposeTree(activity)
                activity.saveNas("one", SavedWebDav(one.url, "ann", "secret"))
                // The scan is started directly rather than from the UI; await polls until its
                // track appears.
                activity.scanDav()
                ui.await("first scan") { activity.remoteTracks.any { it.title == "First Song" } }
                // After the scan, the caches of its new tracks are filled.
                ui.await("caches filled") { trackCache(activity).files().isNotEmpty() }
                // Saving a second server and scanning again keeps the first server's tracks, as
                // the stored titles below show.
                activity.saveNas("two", SavedWebDav(two.url, "ann", "secret"))
                activity.scanDav()
                ui.await("second scan") { activity.remoteTracks.any { it.title == "Second Song" } }
                val stored = activity.remoteLibrary.tracks()
                assertEquals(setOf("First Song", "Second Song"), stored.map { it.title }.toSet())
                assertEquals("Ann", stored.first { it.title == "First Song" }.artist)
                // A track of the active server streams through WebDavDataSource's ranged reads.
                ui.await("connection") { activity.controller != null }
                activity.setPlaybackMode(2)
                // A search hit plays with the library's other remote tracks around it.
                ui.click("搜索")
                ui.type("second")
                ui.await("hit") { ui.has("Second Song") }
                ui.click("Second Song")
                ui.await("streaming") { activity.playing && activity.position() > 0 }
                // The queue holds both scanned tracks although only one was tapped, and the tapped
                // track is current.
                assertEquals(setOf("First Song", "Second Song"), activity.queue.map { it.title }.toSet())
                assertEquals("Second Song", activity.queue.first { it.id == activity.queueCurrentId }.title)
            }
        }
    }

    @Test
    fun theDevicePageBrowsesTheActiveServerAndPlaysAFile() {
        val root = Files.createTempDirectory("dav3").toFile().apply {
            File(this, "Live").mkdirs()
            File(this, "Live/c.wav").writeBytes(TestAudio.wav("Third", "Ann", "Live", 30.0))
            File(this, "Live/d.wav").writeBytes(TestAudio.wav("Fourth", "Ann", "Live", 30.0))
            File(this, "Live/d.lrc").writeText("[00:00.00]Dav first\n[00:10.00]Dav second\n")
            File(this, "Live").listFiles()!!.forEach { it.setLastModified(System.currentTimeMillis() - 3_600_000) }
        }
        WebDavServer(root).use { server ->
            val (activity, ui) = launchConnected()
            // Saved and made active, as the add-server screen does.
            activity.saveNas("nas", SavedWebDav(server.url, "ann", "secret"))
            ui.click("设备")
            ui.click("WebDAV")
            assertTrue(ui.has("已保存的服务器") && ui.has(server.url))
            ui.click("连接并显示文件夹")
            ui.await("listing") { ui.texts().any { it.endsWith("Live") } }
            ui.click("打开")
            ui.await("folder") { ui.texts().any { it.endsWith("d.wav") } }
            ui.click("更多")
            ui.click("检查随机读取")
            ui.await("random read") { ui.has("随机读取成功 · 4096 字节") }
            // The listing plays from its own server, whatever the address field holds meanwhile.
            ui.click("连接设置")
            // Typing "nas" changes only the address field. The queued id must still start with the
            // listing's server URL, as the await below checks.
            ui.type("nas", "WebDAV 地址")
            ui.click("播放")
            // The queued title is the file name "c.wav", not the tag title "Third".
            ui.await("streaming") { activity.playing && activity.queue.map { it.title } == listOf("c.wav") && activity.queue.single().id.startsWith("remote:${server.url}:") }
            setNetwork(activity, android.net.NetworkCapabilities.TRANSPORT_WIFI)
            // Wi-Fi is set first, because downloads are refused on mobile data, as the SMB test
            // shows.
            ui.click("边下边播")
            ui.await("downloaded while playing") { activity.playing && activity.tracks.any { it.offlineCopy == true } }

            // A scanned song's sidecar lyrics show; written into its tag, the file on the server is replaced.
            activity.scanDav()
            // Third and Fourth are indexed, and d.lrc does not count as a track.
            ui.await("scan") { activity.scanState.value == null && activity.remoteTracks.size == 2 }
            activity.playCatalog(activity.remoteTracks.first { it.title == "Fourth" })
            ui.await("sidecar lyrics") { activity.currentLyrics.map { it.text } == listOf("Dav first", "Dav second") }
            activity.writeLyricsToTag("[00:00.00]Tagged line")
            ui.await("written") { activity.message.value == "歌词已写入歌曲标签" }
            assertEquals("[00:00.00]Tagged line", EmbeddedLyrics.read(File(root, "Live/d.wav")))
            // After the tag write the folder holds the same three names, so no backup copy is left
            // on the server.
            assertEquals(setOf("c.wav", "d.wav", "d.lrc"), File(root, "Live").list()!!.toSet())
        }
    }
}
