/*
 * Exercises the server screens on the 设备 tab against a local WebDavServer and SmbServer. The first
 * test adds a WebDAV server and an SMB server through the form, scans the share, and shows that a
 * switch which cannot be stored leaves the active server as it was. It then switches back to
 * WebDAV and removes the SMB server. The second test feeds NSD discovery callbacks through
 * Robolectric's shadow and checks that a found server fills the form. The last two tests browse a
 * server's detail page, stream and download files, choose a music directory, and check the prompts
 * for unsaved edits and for servers that are not active.
 */
package com.ixvavex.android

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ServerTest {
    @Test
    fun serversAreTestedSavedSwitchedAndRemoved() {
        // Each server holds a single one-second WAV.
        val davRoot = Files.createTempDirectory("dav").toFile().apply { File(this, "a.wav").writeBytes(TestAudio.wav("Dav Song", "Ann", "Live", 1.0)) }
        val smbRoot = Files.createTempDirectory("share").toFile().apply { File(this, "b.wav").writeBytes(TestAudio.wav("Smb Song", "Bob", "Live", 1.0)) }
        WebDavServer(davRoot).use { dav ->
            SmbServer(smbRoot).use { smb ->
                val activity = PlaybackHost.launch().get()
                val ui = ComposeTree(activity)
                ui.click("设备")
                ui.click("添加服务器")
                ui.type("Home DAV", "名称")
                ui.type(dav.url.removePrefix("http://"), "地址")
                ui.type("ann", "用户名")
                ui.type("wrong", "密码")
                ui.click("测试连接")
                // A wrong password produces the refusal message, and the test then retypes the
                // password and tests again.
                ui.await("refused") { ui.has("请检查账号、密码和目录权限") }
                ui.type("secret", "密码")
                ui.click("测试连接")
                ui.await("tested") { ui.has("连接成功") }
                ui.click("保存")
                // Saving makes the new server the active one and stores exactly one WebDAV
                // credential.
                assertEquals(dav.url, activity.activeNas)
                assertEquals(listOf(SavedWebDav(dav.url, "ann", "secret")), activity.webDavCredentials.all())

                ui.click("添加服务器")
                ui.click("SMB")
                // Connects to the loopback address on the stub's port, and 查找共享 lists its share,
                // music.
                ui.type("127.0.0.1", "服务器地址")
                ui.type(smb.port.toString(), "端口")
                ui.type(smb.user, "用户名")
                ui.type("secret", "密码")
                ui.click("查找共享")
                ui.await("shares") { ui.has("music") }
                ui.click("music")
                ui.click("测试连接")
                ui.await("tested") { ui.has("连接成功") }
                ui.click("保存")
                val share = activity.smbCredentials.all().single()
                // The newly saved share becomes the active server, keyed by its profile id.
                assertEquals(share.id, activity.activeNas)

                // Scans follow the active server; switching back to WebDAV scans it instead.
                activity.scanSmb()
                // Scanning the active share finds only its own song.
                ui.await("share scanned") { activity.remoteTracks.map { it.title } == listOf("Smb Song") }
                // A switch that storage refuses (the preferences file can't be replaced) says so and
                // leaves the active server as it was.
                val prefs = File(activity.dataDir, "shared_prefs")
                // Replaces nas.xml with a non-empty directory and adds a nas.xml.bak beside it, so
                // writing the nas preferences fails.
                File(prefs, "nas.xml").apply { delete(); mkdirs(); File(this, "held").writeText("") }
                File(prefs, "nas.xml.bak").writeText("")
                ui.click("启用")
                // The error dialog shows, and the active server is still the share.
                assertTrue(ui.has("无法切换服务器"))
                assertEquals(share.id, activity.activeNas)
                ui.click("知道了")
                // Removing both blockers lets the next 启用 go through.
                File(prefs, "nas.xml").deleteRecursively()
                File(prefs, "nas.xml.bak").delete()
                ui.click("启用")
                assertEquals(dav.url, activity.activeNas)
                activity.scanDav()
                // The two tracks are the share's song from the earlier scan and the DAV song.
                ui.await("server scanned") { activity.remoteTracks.size == 2 && activity.scanState.value == null }

                // The second 移除 belongs to the SMB server. Removing it drops its credential, and
                // its tracks leave remoteTracks and the remote library.
                ui.clickNth("移除", 1)
                assertTrue(activity.smbCredentials.all().isEmpty())
                assertEquals(listOf("Dav Song"), activity.remoteTracks.map { it.title })
                assertTrue(activity.remoteLibrary.tracks().none { it.source == share.id })
            }
        }
    }

    @Test
    fun serversFoundOnTheNetworkShowAsChipsAndFillTheForm() {
        val activity = PlaybackHost.launch().get()
        val ui = ComposeTree(activity)
        ui.click("设备")
        ui.click("添加服务器")
        // The host's service discovery reports an SMB server while the screen is open.
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        // A found service carries only its name and type, and resolving it supplies the address,
        // port and share.
        val found = NsdServiceInfo().apply { serviceName = "Attic NAS"; serviceType = "_smb._tcp" }
        // While the form is open, exactly one discovery listener is registered for _smb._tcp.
        val listener = nsd.getDiscoveryListeners("_smb._tcp")!!.single()
        listener.onServiceFound(found)
        // Lets the app react to the found service, so its resolve listener exists before the test
        // looks it up.
        ui.idle()
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "Attic NAS"; serviceType = "_smb._tcp"; port = 4450; setAttribute("share", "music")
            hostAddresses = listOf(InetAddress.getByName("192.168.1.20"))
        })
        // The chip shows the server's name and its type.
        ui.await("chip") { ui.has("Attic NAS") && ui.has("SMB") }
        ui.click("Attic NAS")
        // Each field is read by its label.
        assertEquals(listOf("Attic NAS", "192.168.1.20", "4450", "music"), listOf("名称", "服务器地址", "端口", "共享名称").map(ui::fieldText))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(ui.has("局域网中的服务器"))
        // Leaving the screen stops discovery, so the listener is no longer mapped to a service
        // type.
        assertEquals(null, nsd.getDiscoveryListenerServiceType(listener))
    }

    @Test
    fun serverDetailBrowsesPlaysChoosesTheMusicDirectoryAndAsksBeforeDiscarding() {
        val root = Files.createTempDirectory("share").toFile()
        File(root, "Rock").mkdirs()
        File(root, "Rock/a.wav").writeBytes(TestAudio.wav("Rock Song", "Ann", "Live", 30.0))
        SmbServer(root).use { server ->
            val (activity, ui) = launchConnected()
            // The profile's title labels it on the 设备 tab.
            val profile = SavedSmb("127.0.0.1", server.port, "music", "", "", server.user, "secret")
            activity.saveNas(profile.title, profile)
            ui.click("设备")
            ui.click(profile.title)
            ui.click("连接")
            ui.await("top folder") { ui.has("Rock") }
            ui.click("Rock")
            ui.await("folder") { ui.has("a.wav") }
            // A file's ⋮ menu streams it from the saved share, or saves an offline copy.
            ui.click("更多")
            ui.clickLast("在线播放")
            // The stream's media id is remote:<profile id>:<path within the share>.
            ui.await("streaming from the menu") { activity.playing && activity.controller!!.currentMediaItem?.mediaId == "remote:${profile.id}:Rock/a.wav" }
            // Downloads run only on Wi-Fi or wired networks, so Wi-Fi is set before 下载保存.
            setNetwork(activity, android.net.NetworkCapabilities.TRANSPORT_WIFI)
            ui.click("更多")
            ui.clickLast("下载保存")
            ui.await("offline copy") { activity.tracks.any { it.offlineCopy == true && it.title == "Rock Song" } }
            // A tap on a file streams it too.
            activity.controller!!.clearMediaItems()
            // The queue was cleared just before this tap, so the next check sees playback that the
            // tap itself started.
            ui.click("a.wav")
            ui.await("streaming") { activity.playing && activity.controller!!.currentMediaItem?.mediaId == "remote:${profile.id}:Rock/a.wav" }
            activity.onBackPressedDispatcher.onBackPressed()
            // The first back press leaves the folder, and the file list is gone.
            ui.await("back to the top") { !ui.has("a.wav") }

            ui.click("选择音乐目录")
            ui.await("picking") { ui.has("Rock") }
            ui.click("Rock")
            ui.await("chosen") { ui.has("音乐目录：/Rock") }
            ui.click("保存")
            // Saving the chosen directory rewrites the profile with root Rock. The active server
            // follows the rewritten profile's id.
            assertEquals(listOf(profile.copy(root = "Rock")), activity.smbCredentials.all())
            assertEquals(profile.copy(root = "Rock").id, activity.activeNas)

            // Leaving with an unsaved edit asks first; a discarded edit leaves the saved server as it was.
            ui.click(profile.copy(root = "Rock").title)
            // Typing a password creates an edit that has not been saved.
            ui.type("wrong", "密码")
            activity.onBackPressedDispatcher.onBackPressed()
            // The first back press asks what to do, and 继续编辑 keeps the form open.
            ui.click("继续编辑")
            assertTrue(ui.has("选择音乐目录"))
            activity.onBackPressedDispatcher.onBackPressed()
            ui.click("放弃修改")
            assertFalse(ui.has("选择音乐目录"))
            // Discarding the edit leaves the stored password as it was.
            assertEquals("secret", activity.smbCredentials.all().single().password)
        }
    }

    @Test
    fun serverDetailBrowsesAWebDavServerAndMovesItToTheChosenDirectory() {
        val root = Files.createTempDirectory("dav").toFile()
        File(root, "Live & Loud").mkdirs()
        File(root, "Live & Loud/a.wav").writeBytes(TestAudio.wav("Dav Song", "Ann", "Live", 30.0))
        WebDavServer(root).use { server ->
            val (activity, ui) = launchConnected()
            // The server's URL serves as its title on the 设备 tab.
            activity.saveNas("dav", SavedWebDav(server.url, "ann", "secret"))
            // Another server is the active one.
            activity.saveNas("other", SavedSmb("127.0.0.1", 1445, "other", "", "", "ann", "x"))
            // The SMB profile was saved last and is the active server, so the DAV server is not
            // active yet.
            ui.click("设备")
            ui.click(server.url)
            ui.click("选择音乐目录")
            ui.await("top folder") { ui.has("Live & Loud") }
            ui.click("Live & Loud")
            ui.await("folder") { ui.has("a.wav") && ui.has("音乐目录：/Live & Loud") }
            // A file of a server that is not the active one asks for it to be enabled first.
            ui.click("a.wav")
            // Tapping a file on a server that is not active shows a toast and does not start
            // playback.
            ui.await("asked to enable") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "请先在设备页启用此服务器" }
            assertFalse(activity.playing)
            activity.activateNas(server.url)
            ui.click("a.wav")
            // The streamed item is queued under its file name.
            ui.await("streaming") { activity.playing && activity.queue.map { it.title } == listOf("a.wav") }
            ui.click("保存")
            // The chosen directory is appended to the URL in percent-encoded form: "Live & Loud"
            // becomes Live%20%26%20Loud/. Saving replaces the stored credential with this URL and
            // makes it the active server.
            val moved = server.url + "Live%20%26%20Loud/"
            assertEquals(listOf(SavedWebDav(moved, "ann", "secret")), activity.webDavCredentials.all())
            assertEquals(moved, activity.activeNas)
        }
    }
}
