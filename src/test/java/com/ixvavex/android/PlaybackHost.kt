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
    fun start(): ServiceController<PlaybackService> {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(intent))
        return service
    }
}
