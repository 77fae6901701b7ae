package com.ixvavex.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * As a data class, two instances built from the same group and state holders compare equal. Unlike
 * the menu action, invoking it leaves any menu open.
 */
private data class OpenGroupAction(
    private val group: String,
    private val libraryCategory: MutableIntState,
    private val searchOpen: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>,
    private val selected: MutableIntState,
    private val selectedGroup: MutableState<String>,
    private val homeFilter: MutableIntState,
    private val folderReturnHome: MutableState<Boolean>,
    private val pageHistory: MutableState<List<String>>,
    private val libraryListState: LazyListState,
    private val selectedPlaylist: MutableState<String>,
    private val playlistOpen: MutableState<Boolean>,
    private val deviceDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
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
