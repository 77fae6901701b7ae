/*
 * Runs the app against a real samba share built in a temporary folder and walks one flow end to
 * end. The flow covers browsing folders, a refused login, saving and reloading a profile,
 * scanning, streaming, a download gated on the network, writing lyrics into a tag and the song
 * info page. Two WAV files, one nested with a sidecar .lrc, give the scan two tracks and the
 * lyrics check its text. Every step runs on one activity, and later steps rely on the saved
 * profile, the scanned tracks and the open connection.
 */
package com.ixvavex.android

import android.net.NetworkCapabilities
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A tall screen shows the whole form and listing at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SmbTest {
    @Test
    fun browsesScansStreamsDownloadsAndWritesLyricsOnAShare() {
        val root = Files.createTempDirectory("share").toFile()
        File(root, "Live").mkdirs()
        File(root, "Live/a.wav").writeBytes(TestAudio.wav("Smb Song", "Ann", "Live", 30.0))
        File(root, "Live/a.lrc").writeText("[00:00.00]Share first\n[00:10.00]Share second\n")
        File(root, "b.wav").writeBytes(TestAudio.wav("Other Song", "Bob", "Studio", 30.0))
        SmbServer(root).use { server ->
            val (activity, ui) = launchConnected()
            // Nothing is typed before "连接", so the connection uses the profile saved here.
            val profile = SavedSmb("127.0.0.1", server.port, "music", "", "", server.user, "secret")
            activity.saveNas(profile.title, profile)
            ui.click("设备")
            ui.click("SMB")
            ui.click("连接")
            ui.await("share root") { ui.has("Live") && ui.has("b.wav") }
            ui.click("Live")
            ui.await("folder") { ui.has("a.wav") && ui.has("a.lrc") }
            ui.click("上一页")
            ui.await("back") { ui.has("b.wav") }

            // The wrong password is set straight on the form state. The right one is restored
            // before "保存", so the stored profile equals the one built above.
            activity.smbState.password = "wrong"
            ui.click("连接")
            ui.await("refused") { activity.smbState.status.startsWith("连接失败") }
            activity.smbState.password = "secret"
            ui.click("保存")
            assertEquals(listOf(profile), activity.smbCredentials.all())
            ui.click(profile.title)
            assertEquals("连接信息已载入", activity.smbState.status)

            ui.click("扫描音乐库")
            // The scan has finished once scanState is back to null and both files, the nested one
            // and the root one, are indexed.
            ui.await("scan") { activity.scanState.value == null && activity.remoteTracks.size == 2 }
            val song = activity.remoteTracks.first { it.title == "Smb Song" }
            assertEquals("Ann", song.artist)
            assertNotNull(song.lyricsPath)

            // A file plays from the listing through SmbDataSource, and downloads as an offline copy.
            ui.click("连接")
            ui.await("listing") { ui.has("b.wav") }
            ui.click("b.wav")
            ui.await("streaming") { activity.playing && activity.position() > 0 }
            // A mobile network refuses the download; Wi-Fi lets it run.
            ui.click("下载")
            // The network is not yet Wi-Fi, so the first tap is refused. setNetwork switches the
            // transport before the retry.
            ui.await("refused on mobile data") { ui.has("下载失败：仅在 Wi-Fi 或有线网络下下载") }
            setNetwork(activity, NetworkCapabilities.TRANSPORT_WIFI)
            ui.click("下载")
            ui.await("downloaded") { activity.tracks.any { it.offlineCopy == true } }
            assertNotNull(activity.library.matchingOffline(activity.remoteTracks.first { it.title == "Other Song" }))

            // The scanned song's sidecar lyrics show; written into its tag, the file is replaced.
            activity.playCatalog(song)
            ui.await("sidecar lyrics") { activity.currentLyrics.map { it.text } == listOf("Share first", "Share second") }
            activity.writeLyricsToTag("[00:00.00]Tagged line")
            ui.await("written") { activity.message.value == "歌词已写入歌曲标签" }
            // EmbeddedLyrics reads the file straight from the shared folder, which shows the tag
            // was written on the share itself.
            assertEquals("[00:00.00]Tagged line", EmbeddedLyrics.read(File(root, "Live/a.wav")))
            // The backup goes once playback lets go of the file it renamed.
            activity.controller!!.stop()
            // Only the two original names remain once the renamed backup is deleted.
            ui.await("backup removed") { File(root, "Live").list()!!.toSet() == setOf("a.wav", "a.lrc") }

            ui.click("移除保存连接")
            assertTrue(activity.smbCredentials.all().isEmpty())
            // A share's song tells its folder on its info page, opened from its library row.
            ui.click("音乐库")
            ui.clickLast("文件操作")
            ui.clickLast("歌曲信息")
            ui.await("song info") { ui.has("Smb Song") && ui.has("文件夹") && ui.has("SMB /music/Live") }
            activity.onBackPressedDispatcher.onBackPressed()
            ui.await("back to the list") { ui.has("添加音乐来源") && !ui.has("SMB /music/Live") }
        }
    }
}
