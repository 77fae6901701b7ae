package com.ixvavex.android

// Function object that forwards to MainActivity.refreshLibraryFolder.
private class RefreshLibraryFolderFunction(private val receiver: MainActivity) : Function2<String, RemoteTrack?, Unit> {
    /**
     * Passes both arguments through unchanged, and the track may be null.
     */
    override operator fun invoke(a: String, b: RemoteTrack?) = receiver.refreshLibraryFolder(a, b)
}
