package com.ixvavex.android

// Function object that forwards to MainActivity.findOnlineLyricsRemote.
private class FindOnlineLyricsRemoteFunction(private val receiver: MainActivity) : Function1<RemoteTrack, Unit> {
    /**
     * Remote counterpart of FindOnlineLyricsFunction, and its track argument is never null.
     */
    override operator fun invoke(track: RemoteTrack) = receiver.findOnlineLyricsRemote(track)
}
