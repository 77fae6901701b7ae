/*
 * Writes lyrics into a song's file tags, over SMB or WebDAV for a remote track and into the
 * original file for a local one.
 */
package com.ixvavex.android

internal suspend fun MainActivity.writeLyricsToTag(remote: RemoteTrack?, content: String, local: LocalTrack?) {
    remote?.let {
        if (it.smb) {
            // SMB credentials are matched by id and WebDAV credentials by URL, and a missing
            // credential throws.
            val credential = smbCredentials.all().firstOrNull { item ->
                item.id == it.source
            } ?: error("SMB 共享已移除")
            // The use call closes the connection after the write, even if the write throws.
            SmbConnection.connect(
                credential.host,
                credential.share,
                credential.user,
                credential.password,
                credential.domain,
                credential.port
            ).use { client -> client.replaceWithLyrics(it.path, content, cacheDir) }
        } else {
            val credential = webDavCredentials.all().firstOrNull { item ->
                item.url == it.source
            } ?: error("WebDAV 服务器已移除")
            client(credential).replaceWithLyrics(it.path, content, cacheDir)
        }
        // Updates the cached tags under the track id and revision so that they include the new
        // lyrics.
        remoteLibrary.cache.write(
            it.id,
            it.revision,
            "remote-tags-v4",
            encodeCachedTags(
                FlacTags(it.title, it.artist, it.album, content, it.albumArtist, it.year, it.discNumber, it.trackNumber)
            )
        )
        return
    }
    // Missing tracks and offline copies are rejected, and the original must also have a source
    // key.
    if (local == null || local.offlineCopy == true) error("找不到可写入的歌曲源文件")
    if (local.sourceKey == null) {
        error("此歌曲缺少原文件授权，请重新导入原文件后保存")
    }
    writeLocalOriginalLyrics(local, content)
}
