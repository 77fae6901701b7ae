/*
 * Wraps a back-navigation step as a no-argument function value that, when invoked, forwards twelve
 * captured Compose state holders by name to backPage.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Private at top level, so only code in this file can construct it; equality is by identity, not
 * by the captured holders.
 */
private class BackPageActionNested(
    private val selected: MutableIntState,
    private val playlistOpen: MutableState<Boolean>,
    private val deviceDetail: MutableState<Boolean>,
    private val pageHistory: MutableState<List<String>>,
    private val libraryCategory: MutableIntState,
    private val selectedGroup: MutableState<String?>,
    private val returnListPosition: MutableState<Pair<Int, Int>>,
    private val homeFilter: MutableIntState,
    private val folderReturnHome: MutableState<Boolean>,
    private val searchOpen: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>,
    private val selectedPlaylist: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Passing holders rather than values means the call reads state current at invocation
        // time, not at construction.
        backPage(
            selected = selected,
            playlistOpen = playlistOpen,
            deviceDetail = deviceDetail,
            pageHistory = pageHistory,
            libraryCategory = libraryCategory,
            selectedGroup = selectedGroup,
            returnListPosition = returnListPosition,
            homeFilter = homeFilter,
            folderReturnHome = folderReturnHome,
            searchOpen = searchOpen,
            showPlayer = showPlayer,
            selectedPlaylist = selectedPlaylist
        )
    }
}
