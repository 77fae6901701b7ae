/*
 * Builds an album cover by finding the track with firstId in the local and remote lists and
 * passing both matches to albumArtwork.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AlbumCoverLoader(
    private val context: Context,
    private val tracks: List<LocalTrack>,
    private val remoteTracks: SnapshotStateList<RemoteTrack>,
    private val firstId: String,
) : () -> Bitmap? {
    override fun invoke(): Bitmap? {
        // A missing id leaves that side null.
        val localTrack = tracks.firstOrNull { it.id == firstId }
        val remoteTrack = remoteTracks.firstOrNull { it.id == firstId }
        return albumArtwork(context, GroupSummary(local = localTrack, remote = remoteTrack))
    }
}
