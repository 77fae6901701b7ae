/*
 * Runs one long scenario against a WebDavServer throttled to 200 KB/s, so that a download is still
 * under way when the network changes. Switching to cellular makes the Big Song download fail and
 * leaves a partial file under cacheDir/offline. After the network returns to Wi-Fi, retrying from
 * the offline download screen resumes the file, and the imported copy must equal the source. The
 * test then plays and deletes that copy, sets a 1 GiB cap, and cancels a paused Small Song
 * download. Network changes go through setNetwork, so each step depends on the transport set
 * before it.
 */
package com.ixvavex.android

import android.net.NetworkCapabilities
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class OfflineTest {
    @Test
    fun downloadsResumeAfterAnInterruptionAndAreManagedOffline() {
        val root = Files.createTempDirectory("dav").toFile()
        // A 60-second song keeps the throttled transfer running long enough for the network change
        // to land mid-download.
        val big = TestAudio.wav("Big Song", "Ann", "Live", 60.0)
        File(root, "big.wav").writeBytes(big)
        File(root, "small.wav").writeBytes(TestAudio.wav("Small Song", "Bob", "Live", 60.0))
        // Files written a moment ago get weak ETags; these are as old as a library's files are.
        root.listFiles()!!.forEach { it.setLastModified(System.currentTimeMillis() - 3_600_000) }
        WebDavServer(root, kbytesPerSecond = 200).use { server ->
            val activity = PlaybackHost.launch().get()
            val ui = ComposeTree(activity)
            setNetwork(activity, NetworkCapabilities.TRANSPORT_WIFI)
            // Saves the WebDAV server, and scanDav lists its two files.
            activity.saveNas("nas", SavedWebDav(server.url, "ann", "secret"))
            activity.scanDav()
            ui.await("scan") { activity.remoteTracks.size == 2 && activity.scanState.value == null }
            val remote = activity.remoteTracks.first { it.title == "Big Song" }
            ui.click("音乐库")
            // The index is Big Song's place in the title-sorted remote list, which is 0 here
            // because Big sorts before Small.
            ui.clickNth("文件操作", activity.remoteTracks.sortedBy { it.title }.indexOf(remote))
            ui.clickLast("下载")
            // Waits until some bytes have arrived, so the network change below interrupts an
            // active transfer.
            ui.await("progress") { (activity.downloads[remote.id]?.fraction ?: 0f) > 0f }

            // Leaving Wi-Fi stops the download; the part already fetched stays for a retry.
            setNetwork(activity, NetworkCapabilities.TRANSPORT_CELLULAR)
            ui.await("failed") { activity.downloads[remote.id]?.phase == OfflinePhase.Failed }
            assertEquals("仅在 Wi-Fi 或有线网络下下载", activity.downloads[remote.id]?.error)
            // Exactly one partial WAV remains, with a length strictly between 0 and the full size.
            val partial = File(activity.cacheDir, "offline").listFiles { file -> file.extension == "wav" }!!.single()
            assertTrue(partial.length() in 1 until big.size)
            setNetwork(activity, NetworkCapabilities.TRANSPORT_WIFI)

            ui.click("设置")
            ui.click("离线下载")
            ui.click("失败")
            assertTrue(ui.has("Big Song"))
            // The card's own 重试 resumes it.
            ui.click("重试")
            // Success shows as a library track marked offlineCopy.
            ui.await("imported") { activity.tracks.any { it.offlineCopy == true } }
            val copy = activity.tracks.single { it.offlineCopy == true }
            // The copy has the same bytes as the source, so the resumed part joined the earlier
            // part correctly.
            assertArrayEquals(big, copy.file.readBytes())
            // matchingOffline maps the remote track to its local copy.
            assertEquals(copy.id, activity.library.matchingOffline(remote)?.id)

            ui.click("完成")
            ui.click("Big Song · Ann")
            // Tapping the remote song plays the offline copy, judged by queueCurrentId.
            ui.await("playing the copy") { activity.queueCurrentId == copy.id }
            activity.controller!!.pause()
            ui.click("删除")
            ui.click("确定")
            assertTrue(activity.tracks.none { it.offlineCopy == true })
            // Deleting the copy leaves the file on the server.
            assertTrue(File(root, "big.wav").isFile)

            // The label shows 0 B in use and no limit.
            ui.click("0 B · 上限 不限")
            ui.click("1 GiB")
            assertEquals(1024, activity.maxOfflineMiB)
            // 1 GiB is 1024 MiB, so 1023 MiB used plus 2 MiB more gives 1025 MiB, which is over
            // the cap.
            assertFalse(capacityAllows(1023L shl 20, 2L shl 20, activity.maxOfflineMiB, Long.MAX_VALUE))

            // A download under way can be cancelled, leaving nothing behind.
            activity.downloadCatalog(activity.remoteTracks.first { it.title == "Small Song" })
            // Opens the in-progress list, where the Small Song download started by downloadCatalog
            // appears.
            ui.click("进行中")
            ui.await("running") { ui.has("Small Song") }
            ui.click("暂停")
            ui.await("paused") { ui.has("已暂停") && ui.has("恢复") }
            ui.click("取消")
            // Cancelling first asks for confirmation, and the prompt says the NAS original is
            // kept.
            assertTrue(ui.has("删除 Small Song 的离线文件？\nNAS 原文件会保留。"))
            ui.click("确定")
            // After the cancel is confirmed, no download entry remains.
            assertNull(activity.downloads.values.firstOrNull())
            assertTrue(activity.tracks.none { it.offlineCopy == true })
        }
    }
}
