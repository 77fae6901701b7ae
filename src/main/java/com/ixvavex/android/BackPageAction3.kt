/*
 * Turns the back-page call into a function object. The twelve navigation states are fixed at
 * construction, and every invoke forwards them to backPage without reading or changing any of them
 * itself.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds references, not snapshots. Two invocations at different times can therefore behave
 * differently if the underlying state values changed in between. Being file-private, it cannot be
 * used from elsewhere.
 */
private class BackPageAction3(
    private val selected: MutableIntState, private val playlistOpen: MutableState<Boolean>,
    private val deviceDetail: MutableState<Boolean>, private val pageHistory: MutableState<List<String>>,
    private val libraryCategory: MutableIntState, private val selectedGroup: MutableState<String?>,
    private val returnListPosition: MutableState<Pair<Int, Int>>, private val homeFilter: MutableIntState,
    private val folderReturnHome: MutableState<Boolean>, private val searchOpen: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>, private val selectedPlaylist: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional and must follow backPage's parameter order. Because selected,
        // libraryCategory and homeFilter are all MutableIntState, and five parameters are
        // MutableState<Boolean>, a swap among them would go unnoticed by the compiler.
        backPage(selected, playlistOpen, deviceDetail, pageHistory, libraryCategory, selectedGroup, returnListPosition, homeFilter, folderReturnHome, searchOpen, showPlayer, selectedPlaylist)
    }
}
