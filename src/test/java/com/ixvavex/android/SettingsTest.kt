/*
 * Drives the settings page through the Compose tree and checks that each tap lands where the
 * features read it: the toggles flip flags in the "settings" preferences, "256 MiB" sets the
 * resource cache limit, and "关闭" stores the resume threshold. "清理缓存" empties the track cache the
 * test filled just before. Two back presses leave the offline downloads page, then settings, and
 * return to the home tab.
 */
package com.ixvavex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsShowTheAppAndStoreWhatTheFeaturesRead() {
        val activity = PlaybackHost.launch().get()
        val ui = ComposeTree(activity)
        ui.click("设置")
        assertTrue(ui.has("IxvaVex") && ui.has("Your Music. Pure Sound."))
        val settings = activity.getSharedPreferences("settings", 0)
        ui.click("自动匹配歌词")
        // The lyrics toggle is read with a default of true, so false proves the tap stored a value
        // rather than leaving the key absent.
        assertFalse(settings.getBoolean("autoLyrics", true))
        ui.click("减少动画")
        assertTrue(settings.getBoolean("reduceMotion", false))
        ui.click("256 MiB")
        assertEquals(256, resourceCacheLimit(activity))
        ui.click("关闭")
        assertEquals(0, activity.getSharedPreferences("resume", 0).getInt("thresholdMinutes", 15))
        val cache = trackCache(activity)
        cache.load("id", "1", "part", { true }) { byteArrayOf(1) }
        assertTrue(cache.files().isNotEmpty())
        ui.click("清理缓存")
        assertTrue(cache.files().isEmpty())
        // The offline downloads page opens from here, and back returns to the settings.
        ui.click("离线下载")
        assertTrue(ui.has("进行中") && ui.has("暂无进行中的下载"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(ui.has("离线下载") && !ui.has("进行中"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("首页", ui.selectedTab())
        assertFalse(ui.has("IxvaVex"))
    }
}
