package com.ixvavex.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds all navigation state so backPage can be handed out as a no-argument callback.
 */
private class BackPageAction(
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
    private val selectedPlaylist: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments follow backPage's parameter order; several share a type, so a swap still
        // compiles.
        backPage(selected, playlistOpen, deviceDetail, pageHistory, libraryCategory, selectedGroup, returnListPosition, homeFilter, folderReturnHome, searchOpen, showPlayer, selectedPlaylist)
    }
}
