/*
 * Refreshes tags for the given tracks by id through the activity's library.
 */
package com.ixvavex.android

suspend fun MainActivity.refreshRepairedTracks(existingTracks: List<LocalTrack>): Map<String, LocalTrack> =
    library.refreshTags(existingTracks.map(LocalTrack::id))
