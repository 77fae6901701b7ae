/*
 * Relays session extras to the activity and shows lyrics the session reports as saved for the
 * playing track.
 */
package com.ixvavex.android

import android.os.Bundle
import androidx.media3.session.MediaController

internal class ControllerListener(
    private val activity: MainActivity
) : MediaController.Listener {

    override fun onExtrasChanged(controller: MediaController, extras: Bundle) {
        activity.setPlaybackAudioExtras(extras)
        val updatedId = extras.getString(AUTO_LYRICS_UPDATED)
        // Skipped unless the update is for the current item and no lyrics are shown.
        if (updatedId != null && activity.queueCurrentId == updatedId && activity.currentLyrics.isEmpty()) {
            activity.showSavedLyrics(updatedId)
        }
    }
}
