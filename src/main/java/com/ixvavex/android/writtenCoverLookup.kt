/*
 * Embeds a found cover in a remote track's file over SMB or WebDAV, using the saved account whose
 * id or URL equals the track's source. Both paths pass addArtwork a lambda that rereads activity
 * state on each call and turns false when the manual source equals key, the active cover URI
 * equals sourceUri, the store no longer matches the source, auto-cover is off (default on) or the
 * manual file exists.
 */
package com.ixvavex.android

import android.content.SharedPreferences

import java.io.File

internal suspend fun writtenCoverLookup(
    remote: RemoteTrack,
    activity: MainActivity,
    image: ByteArray,
    key: String,
    sourceUri: String,
    settings: SharedPreferences,
    manual: File
): Boolean {
    // Writes the cover into the remote file; false when no saved
    // credential matches the track's source.
    val stillCurrent = {
        activity.manualArtworkSource != key &&
            activity.activeRemoteCoverUri != sourceUri &&
            activity.activeNasStore.current() == remote.source &&
            settings.getBoolean("autoCover", true) &&
            !manual.isFile
    }
    return if (remote.smb) {
        val account = activity.smbCredentials.all().firstOrNull { it.id == remote.source }
            ?: return false
        // use closes the connection whether addArtwork returns or throws.
        SmbConnection.connect(
            account.host,
            account.share,
            account.user,
            account.password,
            account.domain,
            account.port
        ).use { it.addArtwork(remote.path, image, activity.cacheDir, remote.revision) { stillCurrent() } }
    } else {
        val account = activity.webDavCredentials.all().firstOrNull { it.url == remote.source }
            ?: return false
        client(account).addArtwork(
            remote.path,
            image,
            activity.cacheDir,
            remote.revision
        ) { stillCurrent() }
    }
}
