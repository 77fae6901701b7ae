/*
 * Creates the local music library lazily under filesDir/music, and in onCreate stores the
 * ConnectivityManager and the private "settings" preferences in shared holders.
 */
package com.ixvavex.android

import android.app.Application
import android.net.ConnectivityManager
import java.io.File

class IxvaVexApplication : Application() {
    internal val localLibrary: LocalLibrary by lazy {
        LocalLibrary(File(filesDir, "music"))
    }

    override fun onCreate() {
        super.onCreate()
        webDavConnectivity = getSystemService(ConnectivityManager::class.java)
        OnlineArtwork.servers = getSharedPreferences("settings", MODE_PRIVATE)
    }
}
