/*
 * Makes backPage callable as a plain () -> Unit by capturing the twelve navigation states once and
 * forwarding them, unchanged and in constructor order, each time the object is invoked.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Each field is a shared MutableState or MutableIntState reference. Changes that backPage makes
 * through them are seen by any other reader of those same holders, and the action keeps no state
 * of its own.
 */
private class BackPageAction2(
    private val selected: MutableIntState, private val playlistOpen: MutableState<Boolean>,
    private val deviceDetail: MutableState<Boolean>, private val pageHistory: MutableState<List<String>>,
    private val libraryCategory: MutableIntState, private val selectedGroup: MutableState<String?>,
    private val returnListPosition: MutableState<Pair<Int, Int>>, private val homeFilter: MutableIntState,
    private val folderReturnHome: MutableState<Boolean>, private val searchOpen: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>, private val selectedPlaylist: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Order matters: backPage receives the states positionally. Several parameters have
        // identical types, such as the MutableIntState trio and the Boolean flags, so a misordered
        // call would not fail to compile.
        backPage(selected, playlistOpen, deviceDetail, pageHistory, libraryCategory, selectedGroup, returnListPosition, homeFilter, folderReturnHome, searchOpen, showPlayer, selectedPlaylist)
    }
}
