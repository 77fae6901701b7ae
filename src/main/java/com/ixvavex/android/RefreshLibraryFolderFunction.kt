/*
 * Lets a MainActivity be passed where a (String, RemoteTrack?) -> Unit callback is expected; the
 * track may be null.
 */
package com.ixvavex.android

// Function object that forwards to MainActivity.refreshLibraryFolder.
private class RefreshLibraryFolderFunction(private val receiver: MainActivity) : Function2<String, RemoteTrack?, Unit> {
    override operator fun invoke(folder: String, track: RemoteTrack?) = receiver.refreshLibraryFolder(folder, track)
}
