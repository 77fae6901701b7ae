/*
 * Click handler that captures the library's shared navigation state holders and a group key, and
 * forwards all of them to openGroup when invoked, so a list row can be given a plain function.
 */
package com.ixvavex.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class GroupOpenAction(
    private val group: String,
    private val libraryCategory: MutableIntState,
    private val searchOpen: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>,
    private val selected: MutableIntState,
    private val selectedGroup: MutableState<String?>,
    private val homeFilter: MutableIntState,
    private val folderReturnHome: MutableState<Boolean>,
    private val pageHistory: MutableState<List<String>>,
    private val libraryListState: LazyListState,
    private val selectedPlaylist: MutableState<String?>,
    private val playlistOpen: MutableState<Boolean>,
    private val deviceDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Several arguments share a type, so a swapped order would still compile; note that group
        // is passed last here although it is first in the constructor.
        openGroup(
            libraryCategory,
            searchOpen,
            showPlayer,
            selected,
            selectedGroup,
            homeFilter,
            folderReturnHome,
            pageHistory,
            libraryListState,
            selectedPlaylist,
            playlistOpen,
            deviceDetail,
            group,
        )
    }
}
