/*
 * Binds a queue entry id, the lyric preferences and the offset state, so a single Long amount is
 * enough to call shiftLyrics for that entry.
 */
package com.ixvavex.android

import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState

internal class LyricShiftAction(
    private val queueCurrentId: String,
    private val lyricPreferences: SharedPreferences,
    private val lyricOffset: MutableLongState
) : (Long) -> Unit {
    override fun invoke(amount: Long) {
        shiftLyrics(
            queueCurrentId,
            lyricPreferences,
            lyricOffset,
            amount
        )
    }
}
