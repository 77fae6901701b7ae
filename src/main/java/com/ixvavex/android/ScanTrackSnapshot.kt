package com.ixvavex.android

/** Snapshots the indexed remote tracks by id, then runs the scan. */
internal suspend fun MainActivity.scanTrackSnapshot(
    collect: () -> List<RemoteTrack>,
): Pair<Map<String, RemoteTrack>, List<RemoteTrack>> =
    remoteLibrary.tracks().associateBy { it.id } to collect()
