/*
 * Wraps the navigation state holders as a no-argument callback that runs backPage over them. It
 * keeps the holders themselves rather than their values, so backPage sees the state as it is when
 * the callback runs, not when it was built.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BackPageSecondaryAction(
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
        // Arguments are passed by position in the same order as the constructor parameters.
        backPage(
            selected,
            playlistOpen,
            deviceDetail,
            pageHistory,
            libraryCategory,
            selectedGroup,
            returnListPosition,
            homeFilter,
            folderReturnHome,
            searchOpen,
            showPlayer,
            selectedPlaylist
        )
    }
}
