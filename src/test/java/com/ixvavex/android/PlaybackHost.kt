package com.ixvavex.android

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

// Does what Android does for the app's MediaController: creates PlaybackService and hands its
// binder to those that bind to it.
object PlaybackHost {
    var last: ServiceController<PlaybackService>? = null
        private set

    fun start(): ServiceController<PlaybackService> {
        // Media3 keeps sessions in one map per JVM: the last test's service ends first, as Android
        // would end it with its process.
        runCatching { last?.destroy() }
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(intent))
        last = service
        return service
    }

    // Launches the app as Android would: its playback service on hand, then MainActivity.
    // Automatic covers stay off unless a test turns them on: their online lookups outlive a test
    // and share one lock, and no machine here reaches the real hosts.
    fun launch(saved: android.os.Bundle? = null): org.robolectric.android.controller.ActivityController<MainActivity> {
        val settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0)
        if (!settings.contains("autoCover")) settings.edit().putBoolean("autoCover", false).commit()
        resetUiDispatcher()
        holdInfiniteAnimations()
        start()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        return if (saved == null) controller.setup() else controller.setup(saved)
    }
}

// Launches the app and waits for its controller, with repeat-one on: Robolectric's AudioTrack takes
// samples as fast as they come, so a song left to end would move on at once.
fun launchConnected(): Pair<MainActivity, ComposeTree> {
    val activity = PlaybackHost.launch().get()
    val ui = ComposeTree(activity)
    ui.await("connection") { activity.controller != null }
    activity.setPlaybackMode(2)
    return activity to ui
}

// Adds a folder through the system folder picker, as a person would, and waits for song to show.
fun addMusicFolder(folder: java.io.File, song: String): Pair<MainActivity, ComposeTree> {
    val tree = com.ixvavex.stubs.FolderDocumentsProvider.serve(folder)
    val activity = PlaybackHost.launch().get()
    val ui = ComposeTree(activity)
    ui.click("音乐库")
    ui.click("添加音乐来源")
    val picker = shadowOf(activity).nextStartedActivityForResult
    org.junit.Assert.assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
    shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(tree))
    ui.await("$song showing") { ui.has(song) }
    return activity to ui
}

// Makes the device's active network one of the given transport, such as Wi-Fi.
fun setNetwork(activity: MainActivity, transport: Int) {
    val connectivity = activity.getSystemService(android.net.ConnectivityManager::class.java)!!
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
}
