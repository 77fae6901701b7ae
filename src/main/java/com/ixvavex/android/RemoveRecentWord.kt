/*
 * Callable that removes a word from the recent-search list and saves the shorter list through
 * saveHistory.
 */
package com.ixvavex.android

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class RemoveRecentWord(
    private val word: String,
    private val recent: MutableState<List<String>>,
    private val store: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        // List minus removes only the first occurrence of word.
        saveHistory(store, recent, recent.value - word)
    }
}
