/*
 * Wraps a back-navigation step as a no-argument function object: it keeps twelve Compose state
 * references and, when invoked, passes all of them to backPage in the order they were given to the
 * constructor.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Stores the state holders themselves rather than their current values, so backPage reads and
 * writes whatever they contain at the moment of the call. Being private, it is visible only within
 * this file.
 */
private class BackPageAction1(
    private val selected: MutableIntState, private val playlistOpen: MutableState<Boolean>,
    private val deviceDetail: MutableState<Boolean>, private val pageHistory: MutableState<List<String>>,
    private val libraryCategory: MutableIntState, private val selectedGroup: MutableState<String?>,
    private val returnListPosition: MutableState<Pair<Int, Int>>, private val homeFilter: MutableIntState,
    private val folderReturnHome: MutableState<Boolean>, private val searchOpen: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>, private val selectedPlaylist: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The argument order must match backPage's parameters. selected, libraryCategory and
        // homeFilter share one type, as do the five Boolean states, so a swap among them would
        // still compile.
        backPage(selected, playlistOpen, deviceDetail, pageHistory, libraryCategory, selectedGroup, returnListPosition, homeFilter, folderReturnHome, searchOpen, showPlayer, selectedPlaylist)
    }
}
