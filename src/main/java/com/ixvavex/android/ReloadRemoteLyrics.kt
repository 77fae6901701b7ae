package com.ixvavex.android

/**
 * Either half of the returned pair may be null, so callers must check each.
 */
internal suspend fun MainActivity.reloadRemoteLyrics(track: RemoteTrack, id: String): Pair<FlacTags?, ByteArray?> {
    val tags = cachedRemoteTags(this, track)
    // A present LYRICS tag or already-saved lyrics leave nothing to read from the sidecar, so skip it.
    val sidecar = if (tags?.lyrics != null || lyrics.hasSavedLyrics(id)) null else cachedSidecar(this, track, false, false)
    return tags to sidecar
}
