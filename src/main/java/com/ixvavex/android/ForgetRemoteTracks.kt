/*
 * Removes each id's lyrics, then forgets the ids under remote.source.
 */
package com.ixvavex.android

suspend fun MainActivity.forgetRemoteTracks(ids: Set<String>, remote: RemoteTrack) {
    ids.forEach(lyrics::delete)
    remoteLibrary.forget(remote.source, ids)
}
