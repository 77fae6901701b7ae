package com.ixvavex.android

/** Reads the indexed local tracks. */
private suspend fun MainActivity.indexLocalTracks(): List<LocalTrack> = library.tracks()
