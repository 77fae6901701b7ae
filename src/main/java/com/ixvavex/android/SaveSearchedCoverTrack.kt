/*
 * Saves a chosen cover image into a local track's files or into a remote SMB or WebDAV file, and
 * updates the per-revision cache for remote tracks. Both paths end by deleting the cached cover
 * files for key and id.
 */
package com.ixvavex.android

/** Writes the selected cover to the matched source and refreshes its cached metadata. */
internal suspend fun MainActivity.saveSearchedCoverTrack(
    remote: RemoteTrack?,
    local: LocalTrack?,
    image: ByteArray,
    metadata: AudioInfo?,
    key: String,
    id: String,
    sourceUri: String?,
) {
    if (remote == null) {
        // With no remote track, local must be non-null, or this throws.
        val track = checkNotNull(local)
        if (track.sourceKey != null) {
            editLocalOriginal(
                track,
                { file -> EmbeddedArtwork.write(file, image) },
                { file -> EmbeddedArtwork.matches(file, image) },
            )
        }
        // The track's own file is written whether or not the original was edited.
        EmbeddedArtwork.write(track.file, image)
    } else {
        // True only while the remote's source is the active store and, when sourceUri is given, it
        // is not the current cover URI. It is checked here and also handed to addArtwork.
        val activeSource: () -> Boolean = {
            activeNasStore.current() == remote.source &&
                (sourceUri == null || activeRemoteCoverUri != sourceUri)
        }
        check(activeSource()) { "请先切换音源或停止播放该歌曲，再重试" }
        val written = if (remote.smb) {
            val credential = smbCredentials.all().find { it.id == remote.source }
                ?: error("SMB 共享已移除")
            SmbConnection.connect(
                credential.host, credential.share, credential.user,
                credential.password, credential.domain, credential.port,
            ).use {
                it.addArtwork(remote.path, image, cacheDir, remote.revision, true, activeSource)
            }
        } else {
            val credential = webDavCredentials.all().find { it.url == remote.source }
                ?: error("WebDAV 服务器已移除")
            client(credential).addArtwork(
                remote.path, image, cacheDir, remote.revision, true, activeSource,
            )
        }
        // A false result from either backend stops before any cache update.
        check(written) { "源文件已变化或服务器未提供版本，请刷新目录后重试" }
        val cache = trackCache()
        // Cached remote info wins over the passed metadata, and the last fallback keeps the remote
        // artist and album.
        val updated = (cacheOnlyRemoteInfo(remote)
            ?: metadata ?: AudioInfo("未知", remote.artist, remote.album, null))
        cache.write(
            remote.id,
            remote.revision,
            remote.remoteInfoPart(),
            encodeCachedAudio(updated.copy(artwork = image)),
        )
        // Mark the selected cover as verified for this revision.
        cache.write(remote.id, remote.revision, "verified-matched-cover", ByteArray(0))
    }
    coverFor(key).delete()
    // Skips a second delete when key and id are equal.
    if (key != id) coverFor(id).delete()
}
