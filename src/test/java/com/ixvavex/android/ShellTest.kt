/*
 * Checks the shell's navigation in three parts: tab history with back presses, navigation state
 * that survives recreation, and swipe gestures on the player. The helper reads navigation back as
 * the JSON string the activity saves under "navigation" in its instance state. start can seed that
 * same key, so a test can launch straight into a given state, such as the player already open over
 * tab 1.
 */
package com.ixvavex.android

import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    // The state the app saves when it goes to the background, read as it comes back.
    private fun navigation(controller: ActivityController<MainActivity>): JSONObject {
        val bundle = Bundle()
        // The activity is paused and stopped before saveInstanceState. It is then restarted and
        // resumed so the test can keep driving it after each read.
        controller.pause().stop().saveInstanceState(bundle).restart().resume()
        return JSONObject(bundle.getString("navigation")!!)
    }

    private fun start(saved: JSONObject? = null): ActivityController<MainActivity> =
        PlaybackHost.launch(saved?.let { Bundle().apply { putString("navigation", it.toString()) } })

    @Test
    fun tabsAndBackReturnThroughTheHistoryThenLeave() {
        val activity = start().get()
        val ui = ComposeTree(activity)
        assertEquals("首页", ui.selectedTab())
        assertFalse(ui.has("返回"))
        ui.click("音乐库")
        assertEquals("音乐库", ui.selectedTab())
        ui.click("设备")
        ui.click("设置")
        // Settings has no tab of its own: the bar shows home, with a way back.
        assertEquals("首页", ui.selectedTab())
        assertTrue(ui.has("返回"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("设备", ui.selectedTab())
        ui.click("返回")
        assertEquals("音乐库", ui.selectedTab())
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("首页", ui.selectedTab())
        // Home is the bottom of the history. Reaching it empties the history without finishing the
        // activity, so only the next back press leaves the app.
        assertFalse(ui.has("返回") || activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun navigationSurvivesRecreation() {
        val controller = start()
        ComposeTree(controller.get()).click("设备")
        controller.recreate()
        // Index 3 is the device tab clicked before recreation, so the selection outlived the new
        // activity. Back then returns to home at index 0.
        assertEquals(3, navigation(controller).getInt("selected"))
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(0, navigation(controller).getInt("selected"))
    }

    @Test
    fun playerSwipesToLyricsAndDownToHome() {
        val controller = start(JSONObject().put("selected", 1).put("showPlayer", true))
        val activity = controller.get()
        val ui = ComposeTree(activity)
        val view = activity.window.decorView
        val (width, height) = view.width.toFloat() to view.height.toFloat()
        // A right-to-left drag across most of the width, from 80% to 10% at mid-height, opens the
        // lyrics page over the player.
        ui.swipe(width * 0.8f, height / 2, width * 0.1f, height / 2)
        assertTrue(navigation(controller).getBoolean("showLyricsPage"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(navigation(controller).getBoolean("showLyricsPage"))
        assertTrue(navigation(controller).getBoolean("showPlayer"))
        // A short drag leaves the player open; a long one closes it onto the home page.
        ui.swipe(width / 2, height * 0.3f, width / 2, height * 0.3f + 40f)
        assertTrue(navigation(controller).getBoolean("showPlayer"))
        ui.swipe(width / 2, height * 0.2f, width / 2, height * 0.8f)
        assertFalse(navigation(controller).getBoolean("showPlayer"))
        assertEquals(0, navigation(controller).getInt("selected"))
    }
}
