/*
 * Keeps the snapshot's tracks in their order when they pass the active home filter; each check can
 * reject a track only when the mode equals its number, so at most one test applies.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

// Home filter modes: 1 keeps favorites, 3 keeps played tracks, 4 keeps recent tracks; others keep all.
internal fun filterRemoteTracks(
    remoteSnapshotDelegate: State<List<RemoteTrack>>,
    remoteFavorites: List<String>,
    playCounts: Map<String, Int>,
    recentIds: List<String>,
    homeFilterDelegate: MutableIntState
): List<RemoteTrack> {
    val result = ArrayList<RemoteTrack>()
    for (track in remoteSnapshotDelegate.value) {
        if (!(homeFilterDelegate.intValue != 1 || remoteFavorites.contains(track.id))
        ) {
            continue
        }
        // A track missing from playCounts counts as 0, so mode 3 drops it.
        if (!(homeFilterDelegate.intValue != 3 || (playCounts[track.id] ?: 0) > 0)) {
            continue
        }
        if (!(homeFilterDelegate.intValue != 4 || recentIds.contains(track.id))
        ) {
            continue
        }
        result.add(track)
    }
    return result
}
