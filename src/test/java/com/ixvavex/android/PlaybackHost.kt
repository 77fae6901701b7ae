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
    fun launch(saved: android.os.Bundle? = null): org.robolectric.android.controller.ActivityController<MainActivity> {
        start()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        return if (saved == null) controller.setup() else controller.setup(saved)
    }
}
