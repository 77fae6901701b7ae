package com.ixvavex.android

// Function object that forwards to MainActivity.findOnlineLyrics.
private class FindOnlineLyricsFunction(private val receiver: MainActivity) : Function1<LocalTrack, Unit> {
    /**
     * Accepts only local tracks, while remote tracks go through FindOnlineLyricsRemoteFunction.
     */
    override operator fun invoke(track: LocalTrack) = receiver.findOnlineLyrics(track)
}
