package com.ixvavex.android

/**
 * No tracks, or a local file that changed since scanning or already has a cover, gives false.
 */
internal fun savedCoverLookup(
    remote: RemoteTrack?,
    local: LocalTrack?,
    fileVersion: String?,
    activity: MainActivity,
    id: String,
    image: ByteArray,
    pending: ByteArray?
): Boolean = when {
    // A local file can hold the embedded cover itself, after checking
    // that the file still matches the scanned version.
    remote == null && local != null &&
        TrackCache.version(local.file) == fileVersion &&
        !activity.coverFor(id).isFile ->
        EmbeddedArtwork.addIfMissing(local.file, image)

    // Remote tracks keep the found cover in the track cache; true only
    // when no cover was pending for the track before.
    remote != null -> {
        // This replaces any pending cover for this revision.
        activity.trackCache().write(remote.id, remote.revision, "verified-matched-cover", image)
        pending == null
    }

    else -> false
}
