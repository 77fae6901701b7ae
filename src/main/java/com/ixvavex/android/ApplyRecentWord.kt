/*
 * Callable that fills the search input with a stored word, resets the filter index to zero and
 * clears keyboard focus.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

class ApplyRecentWord(
    private val word: String,
    private val focus: FocusManager,
    private val input: MutableState<String>,
    private val filter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        input.value = word
        filter.intValue = 0
        focus.clearFocus()
    }
}
