/*
 * No-argument function value that calls the activity's undoOnlineLyrics.
 */
package com.ixvavex.android

class UndoOnlineLyricsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.undoOnlineLyrics()
    }
}
