/*
 * Turns closeSearch into a no-argument callback by capturing the search saveable-state holder, the
 * open flag, the query text and the filter index, then forwarding all four on each invoke.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

internal class CloseSearchAction(
    private val searchState: SaveableStateHolder, private val searchOpen: MutableState<Boolean>,
    private val searchText: MutableState<String>, private val searchFilter: MutableIntState
) : () -> Unit {
    override fun invoke() {
        closeSearch(searchState, searchOpen, searchText, searchFilter)
    }
}
