/*
 * Function value that passes a chosen online lyric to saveOnlineLyrics.
 */
package com.ixvavex.android

class SaveOnlineLyricsAction(
    private val activity: MainActivity,
) : (OnlineLyric) -> Unit {
    override fun invoke(lyric: OnlineLyric) {
        activity.saveOnlineLyrics(lyric)
    }
}
