/*
 * Deletes a remote track's source over SMB or WebDAV, chosen by remote.smb, using the stored
 * credential matched to remote.source.
 */
package com.ixvavex.android

suspend fun MainActivity.deleteRemoteSource(remote: RemoteTrack, path: String, target: MusicDeletion) {
    if (remote.smb) {
        val credential = smbCredentials.all().firstOrNull { it.id == remote.source } ?: error("SMB 共享已移除")
        // use closes the connection even if deleteSource throws; only the SMB path passes root and
        // the directory flag.
        SmbConnection.connect(
            credential.host,
            credential.share,
            credential.user,
            credential.password,
            credential.domain,
            credential.port,
        ).use { it.deleteSource(path, credential.root, target.directory) }
    } else {
        val credential = webDavCredentials.all().firstOrNull { it.url == remote.source } ?: error("WebDAV 服务器已移除")
        client(credential).deleteSource(path)
    }
}
