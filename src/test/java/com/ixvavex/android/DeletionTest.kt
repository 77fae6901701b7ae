/*
 * Tests deleting music and checks what disappears with it: the file, the library entry, lyrics,
 * favourites, recents, queue and playlist entries. The deleteSong extension opens a song row's
 * menu in the library and steps through the delete choice and its confirmation. awaitToast then
 * waits for the resulting toast. The first test covers local originals, removal from the library
 * only, and deleting a whole folder. The second saves an SMB share and then a WebDAV server. It
 * shows that NAS files are deleted only while their server is active, and that MusicDeletion
 * removes remote folders.
 */
package com.ixvavex.android

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class DeletionTest {
    /**
     * Only the most recent toast's text is compared, so each wait looks for the message of the
     * latest action.
     */
    private fun ComposeTree.awaitToast(text: String) = await("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    // Deletes the song titled title through its row's choices in the library.
    private fun ComposeTree.deleteSong(activity: MainActivity, title: String, choice: String, confirm: String) {
        // Local and remote rows are merged and sorted by title to find which "文件操作" button belongs
        // to the song. For example, with One Song, Three Song and Two Song, "One Song" is at index
        // 0. On the NAS test's four remote titles, "Smb Song" is at index 3.
        val ids = (activity.tracks.map { it.id to it.title } + activity.remoteTracks.map { it.id to it.title }).sortedBy { it.second }
        // indexOfFirst gives -1 when no row has that title.
        clickNth("文件操作", ids.indexOfFirst { it.second == title })
        // The menu's "删除" item is the last node with that text on screen.
        clickLast("删除")
        click(choice)
        // The confirmation button appears only after the choice is made, so clicking it must wait.
        await("confirmation") { has(confirm) }
        click(confirm)
    }

    @Test
    fun localOriginalsFoldersAndLibraryEntriesAreDeletedWithWhatHoldsThem() {
        val folder = Files.createTempDirectory("music").toFile().resolve("Music").apply { mkdirs() }
        // Two songs sit in the sub-folder Album A and one at the folder's top, so removing a song
        // and deleting the sub-folder can be told apart.
        File(folder, "Album A").mkdirs()
        File(folder, "Album A/one.wav").writeBytes(TestAudio.wav("One Song", "Ann", "A", 5.0))
        File(folder, "Album A/two.wav").writeBytes(TestAudio.wav("Two Song", "Ann", "A", 5.0))
        File(folder, "three.wav").writeBytes(TestAudio.wav("Three Song", "Ann", "B", 5.0))
        val (activity, ui) = addMusicFolder(folder, "Three Song")
        val one = activity.tracks.first { it.title == "One Song" }
        // Gives One Song a favourite mark, saved lyrics, a playlist entry and a recent entry, each
        // of which the deletion must clear.
        activity.favorite(one)
        activity.lyrics.save(one.id, "[00:01.00]line".byteInputStream())
        activity.createPlaylist("Mix")!!.let { activity.setPlaylistTrack(it.id, one.id, true) }
        activity.recentIds.add(one.id)

        ui.deleteSong(activity, "One Song", "删除本机源文件", "永久删除")
        ui.awaitToast("歌曲文件已删除")
        assertFalse(File(folder, "Album A/one.wav").exists())
        // Both the library's own copy (one.file) and the original in the folder are gone.
        assertTrue(activity.tracks.none { it.id == one.id } && !one.file.exists())
        assertFalse(activity.lyrics.hasSavedLyrics(one.id))
        // The playlist itself stays; only the song's id leaves it.
        assertTrue(one.id !in activity.favorites && one.id !in activity.recentIds && activity.playlists.single().trackIds.isEmpty())

        // Taken out of the library, a song's original stays where it is.
        ui.deleteSong(activity, "Three Song", "移出音乐库", "移出")
        ui.await("removed") { activity.tracks.none { it.title == "Three Song" } }
        assertTrue(File(folder, "three.wav").isFile)

        ui.click("文件夹")
        ui.click("Album A")
        ui.click("删除文件夹")
        // The second "删除文件夹" node, at index 1, is the button in the dialog that the first click
        // opened.
        ui.clickNth("删除文件夹", 1)
        ui.click("永久删除")
        ui.awaitToast("文件夹已删除")
        assertFalse(File(folder, "Album A").exists())
        // After One Song was deleted and Three Song was removed, only Two Song was left, and it
        // lived in Album A, so the library is now empty.
        assertTrue(activity.tracks.isEmpty())
    }

    @Test
    fun nasSourcesAreDeletedOnlyFromTheActiveServer() {
        // Each server holds one song in a sub-folder and one at its root, covering both folder and
        // single-file deletion.
        val davRoot = Files.createTempDirectory("dav").toFile().apply {
            File(this, "Live").mkdirs()
            File(this, "Live/a.wav").writeBytes(TestAudio.wav("Dav Folder Song", "Ann", "Live", 30.0))
            File(this, "c.wav").writeBytes(TestAudio.wav("Dav Song", "Ann", "Live", 30.0))
        }
        val smbRoot = Files.createTempDirectory("share").toFile().apply {
            File(this, "x").mkdirs()
            File(this, "x/y.wav").writeBytes(TestAudio.wav("Smb Folder Song", "Bob", "Studio", 30.0))
            File(this, "z.wav").writeBytes(TestAudio.wav("Smb Song", "Bob", "Studio", 30.0))
        }
        WebDavServer(davRoot).use { dav ->
            SmbServer(smbRoot).use { smb ->
                val (activity, ui) = launchConnected()
                // The share is saved first, scanned, and its root song made the current queue item
                // before the WebDAV server is added.
                val share = SavedSmb("127.0.0.1", smb.port, "music", "", "", smb.user, "secret")
                activity.saveNas("share", share)
                activity.scanSmb()
                ui.await("share scanned") { activity.scanState.value == null && activity.remoteTracks.size == 2 }
                val smbSong = activity.remoteTracks.first { it.title == "Smb Song" }
                activity.playCatalog(smbSong)
                ui.await("playing") { activity.playing }
                // Playback is toggled after it starts; the song stays queueCurrentId, which the
                // refused deletion must leave unchanged.
                activity.toggle()
                activity.saveNas("dav", SavedWebDav(dav.url, "ann", "secret"))
                activity.scanDav()
                // Saving and scanning the WebDAV server leaves the share inactive, as the refused
                // deletion below shows. The two sources together list four remote tracks.
                ui.await("server scanned") { activity.scanState.value == null && activity.remoteTracks.size == 4 }
                ui.click("音乐库")

                // With the share no longer active, its file stays and the queue keeps it.
                ui.deleteSong(activity, "Smb Song", "删除 NAS 源文件", "永久删除")
                ui.awaitToast("删除未完成：请先启用此服务器")
                assertTrue(File(smbRoot, "z.wav").isFile && activity.queueCurrentId == smbSong.id)

                // Marked as a favourite so the deletion must also clear remoteFavorites.
                activity.favoriteRemote(activity.remoteTracks.first { it.title == "Dav Song" })
                ui.deleteSong(activity, "Dav Song", "删除 NAS 源文件", "永久删除")
                ui.awaitToast("歌曲文件已删除")
                assertFalse(File(davRoot, "c.wav").exists())
                assertTrue(activity.remoteTracks.none { it.title == "Dav Song" } && activity.remoteFavorites.isEmpty())
                // The stored remote library is checked as well as the in-memory list.
                assertTrue(activity.remoteLibrary.tracks().none { it.title == "Dav Song" })
                val davFolderSong = activity.remoteTracks.first { it.title == "Dav Folder Song" }
                // For WebDAV the folder's originalPath is the server URL plus the folder name. The
                // SMB call below passes the share-relative path "x".
                activity.deleteMusic(MusicDeletion("Live", "Live", true, remote = davFolderSong, originalPath = dav.url + "Live"))
                ui.await("folder gone") { !File(davRoot, "Live").exists() && activity.remoteTracks.none { it.id == davFolderSong.id } }

                // With the share active again, the same deletion goes through and also takes the
                // song out of the queue.
                activity.activateNas(share.id)
                ui.deleteSong(activity, "Smb Song", "删除 NAS 源文件", "永久删除")
                ui.awaitToast("歌曲文件已删除")
                assertFalse(File(smbRoot, "z.wav").exists())
                assertTrue(activity.queue.none { it.id == smbSong.id })
                val smbFolderSong = activity.remoteTracks.first { it.title == "Smb Folder Song" }
                activity.deleteMusic(MusicDeletion("x", "x", true, remote = smbFolderSong, originalPath = "x"))
                // Both servers' songs have now been deleted, two from each, so no remote tracks
                // remain.
                ui.await("share folder gone") { !File(smbRoot, "x").exists() && activity.remoteTracks.isEmpty() }
            }
        }
    }
}
