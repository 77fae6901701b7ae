/*
 * Exercises the library search screen. The first test imports three songs and checks matching,
 * opening an album, coming back, playing a result, and that a term that led to a result is kept.
 * The second test seeds the history as a JSON array under "recent" in the "library.search"
 * preferences and checks rerunning, filling, removing and clearing terms.
 */
package com.ixvavex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Test
    fun searchFindsPlaysAndOpensGroupsThenComesBack() {
        val activity = PlaybackHost.launch().get()
        // Two songs share the album Night but have different artists.
        listOf(Triple("Blue Moon", "Ann", "Night"), Triple("Red Sun", "Bob", "Day"), Triple("Moonlight", "Bob", "Night"))
            .forEach { (title, artist, album) -> activity.library.import("$title.wav", TestAudio.wav(title, artist, album, 30.0).inputStream()) }
        activity.reloadTracks()
        val ui = ComposeTree(activity)
        ui.await("connection") { activity.controller != null }
        ui.click("搜索")
        // The lowercase term matches both titles containing Moon, and the later assertion shows it
        // skips Red Sun.
        ui.type("moon")
        ui.await("results") { ui.has("Blue Moon") && ui.has("Moonlight") }
        assertFalse(ui.has("Red Sun"))
        ui.type("night")
        ui.await("album") { ui.has("Night") }
        // Opens Ann's Night album.
        ui.click("Night")
        // Albums are told apart by artist: Ann's Night holds one song.
        ui.await("group") { ui.has("Blue Moon") && !ui.has("Moonlight") && !ui.has("Red Sun") }
        activity.onBackPressedDispatcher.onBackPressed()
        // The 全部 label belongs to the results view, which the back press returns to.
        ui.await("back to results") { ui.has("全部") }
        ui.type("red")
        ui.await("song") { ui.has("Red Sun") }
        ui.click("Red Sun")
        // Playing a search result queues only that song.
        ui.await("playing") { activity.queue.map { it.title } == listOf("Red Sun") }
        ui.await("player") { ui.has("暂停") || ui.has("播放") }
        // The results view is gone once the player shows.
        assertFalse(ui.has("全部"))
        // The terms that led somewhere are kept as history.
        assertTrue(activity.getSharedPreferences("library.search", 0).getString("recent", "").orEmpty().contains("red"))
    }

    @Test
    fun historyRerunsFillsRemovesAndClearsTerms() {
        val activity = PlaybackHost.launch().get()
        activity.library.import("Red Sun.wav", TestAudio.wav("Red Sun", "Bob", "Day", 30.0).inputStream())
        activity.reloadTracks()
        // Seeds three terms before the screen opens.
        activity.getSharedPreferences("library.search", 0).edit().putString("recent", org.json.JSONArray(listOf("red", "blue", "green")).toString()).commit()
        val ui = ComposeTree(activity)
        ui.click("搜索")
        ui.await("history") { ui.has("最近搜索") && ui.has("blue") }
        ui.click("red")
        ui.await("rerun") { ui.has("Red Sun") }
        // An empty query brings back the history list.
        ui.type("")
        // The fill button puts the term into the field, and the search runs on it.
        ui.click("填充搜索：red")
        ui.await("filled") { ui.has("Red Sun") }
        ui.type("")
        ui.click("删除搜索记录：blue")
        assertFalse(ui.has("blue"))
        // Removing blue leaves the other two terms in their order.
        assertEquals("[\"red\",\"green\"]", activity.getSharedPreferences("library.search", 0).getString("recent", null))
        ui.click("清除")
        ui.await("cleared") { !ui.has("最近搜索") && !ui.has("green") }
    }
}
