/*
 * Drives the home and playlist pages of MainActivity under Robolectric on a tall screen. The
 * launch helper imports one 30-second WAV per title and waits for the media controller. The tests
 * read section contents from the on-screen text order in ComposeTree, slicing between headings
 * such as "换一批", "最近播放" and "歌单". They cover the empty state, reshuffled suggestions, the
 * most-played section, the favourites filter (local and remote), and making, filling, reordering,
 * renaming and deleting playlists.
 */
package com.ixvavex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class HomeTest {

    /**
     * Each title becomes the file name, the title tag and the only distinguishing tag of a WAV,
     * all by the same artist and album.
     */
    private fun launch(vararg titles: String): Pair<MainActivity, ComposeTree> {
        val activity = PlaybackHost.launch().get()
        titles.forEach { activity.library.import("$it.wav", TestAudio.wav(it, "Ann", "Album", 30.0).inputStream()) }
        activity.reloadTracks()
        // Returns only after the controller has connected, so a test can play from its first
        // click.
        return activity to ComposeTree(activity).also { it.await("connection") { activity.controller != null } }
    }

    @Test
    fun emptyLibraryShowsNoSongs() {
        assertTrue(launch().second.has("还没有歌曲"))
    }

    @Test
    fun homeSuggestsAndListsSectionsAndFilters() {
        val (activity, ui) = launch("One", "Two", "Three")
        val titles = setOf("One", "Two", "Three")
        // Takes the first three song titles after "换一批" in screen order as the suggestions.
        val suggested = { ui.texts().let { it.drop(it.indexOf("换一批") + 1).filter(titles::contains).take(3) } }
        val first = suggested()
        assertEquals(setOf("One", "Two", "Three"), first.toSet())
        ui.click("换一批")
        // With exactly three songs every one is suggested, so only the order can change after
        // "换一批".
        assertFalse(first == suggested())
        val ids = activity.tracks.associate { it.title to it.id }
        // Two gets 5 plays and Three gets 2; One has none, so the most-played section lists Two,
        // then Three.
        activity.playCounts[ids.getValue("Two")] = 5
        activity.playCounts[ids.getValue("Three")] = 2
        activity.recentIds.add(ids.getValue("Three"))
        ui.click("最常播放")
        assertEquals(listOf("Two", "Three"), ui.texts().drop(ui.texts().indexOf("最近播放") + 1).filter { it in ids }.take(2))
        // A song of the section plays the section.
        ui.clickNth("Two", 1)
        ui.await("section playing") { activity.queue.map { it.title } == listOf("Two", "Three") }
        // Back leaves the player that playing the section opened.
        activity.onBackPressedDispatcher.onBackPressed()
        ui.clickLast("收藏")
        // Rows between the last "最近播放" heading and "歌单" make up the filtered list under the
        // favourites filter.
        val filtered = { ui.texts().let { it.drop(it.lastIndexOf("最近播放") + 1) }.takeWhile { it != "歌单" }.filter(titles::contains) }
        assertTrue(filtered().isEmpty())
        activity.favorite(activity.tracks.first { it.title == "One" })
        ui.await("favourite filter") { filtered() == listOf("One") }
        // A server's favourite passes the filter too.
        val cloud = RemoteTrack("http://nas/music/", "http://nas/music/cloud.wav", "Cloud", false)
        // Publishing the scan batch puts the remote track into the list that favourites are drawn
        // from.
        activity.publishScanBatch(listOf(cloud))
        activity.favoriteRemote(cloud)
        ui.await("remote favourite") { ui.texts().let { it.drop(it.lastIndexOf("最近播放") + 1) }.takeWhile { it != "歌单" }.contains("Cloud") }
        ui.clickNth("One", 0)
        ui.await("playing from home") { activity.queue.isNotEmpty() }
    }

    @Test
    fun playlistsAreMadeFilledRenamedAndDeleted() {
        val (activity, ui) = launch("One", "Two")
        // A blank name is refused with a message on the page.
        ui.click("新建歌单")
        ui.click("保存")
        assertEquals("请输入播放列表名称", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        ui.click("新建歌单")
        // The name contains a comma, which must survive as part of a single name.
        ui.type("Mix, Vol. 1")
        ui.click("保存")
        ui.await("playlist") { activity.playlists.size == 1 }
        val playlist = activity.playlists.single()
        // A remote id holding colons and a comma; the stored playlist at the later assertion must
        // still give it back intact as its first entry.
        activity.setPlaylistTrack(playlist.id, "remote:http://nas/music/:a,b.flac", true)
        // The playlist's row shows its cover, name and count; its overflow menu, or 排序's arrows, move it.
        assertTrue(ui.has("1 首"))
        activity.createPlaylist("Second")
        ui.click("排序")
        ui.await("arrows") { ui.has("下移") }
        // The first "下移" arrow belongs to the first playlist, so Mix, Vol. 1 moves below Second.
        ui.clickNth("下移", 0)
        ui.await("moved") { activity.playlists.map { it.name } == listOf("Second", "Mix, Vol. 1") }
        ui.click("完成")
        // Each playlist's overflow menu is found by a description that ends in that playlist's
        // name.
        ui.click("更多操作：Mix, Vol. 1")
        ui.clickLast("上移")
        ui.await("moved up") { activity.playlists.map { it.name } == listOf("Mix, Vol. 1", "Second") }
        ui.click("更多操作：Second")
        ui.clickLast("重命名")
        ui.type("Other")
        ui.click("保存")
        ui.await("renamed from its menu") { activity.playlists.map { it.name } == listOf("Mix, Vol. 1", "Other") }
        ui.click("更多操作：Other")
        ui.clickLast("删除歌单")
        ui.click("删除")
        ui.await("deleted from its menu") { activity.playlists.size == 1 }
        ui.click("Mix, Vol. 1")
        // Adds the first song from the list, bringing the playlist to two entries behind the
        // remote one.
        ui.clickNth("加入", 0)
        ui.await("added") { activity.playlists.single().trackIds.size == 2 }
        assertEquals("remote:http://nas/music/:a,b.flac", activity.playlistStore.all().single().trackIds.first())
        ui.click("移出歌单")
        ui.await("removed") { activity.playlists.single().trackIds.size == 1 }
        ui.click("重命名")
        ui.type("Renamed")
        ui.click("保存")
        ui.await("renamed") { activity.playlists.single().name == "Renamed" }
        ui.click("删除歌单")
        assertTrue(ui.has("只删除歌单，不会删除歌曲文件。"))
        ui.click("删除")
        ui.await("deleted") { activity.playlists.isEmpty() }
        // Deleting the playlist leaves both library songs in place.
        assertEquals(2, activity.tracks.size)
    }
}
