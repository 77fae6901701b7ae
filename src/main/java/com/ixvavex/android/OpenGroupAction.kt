package com.ixvavex.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Click handler for opening the group named by child. Only child is a plain value; the rest are
 * state holders, read and written when clicked. As a data class, two instances built from the same
 * group and state holders compare equal. Unlike the menu action, invoking it leaves any menu open.
 */
internal data class OpenGroupAction(
    private val child: String,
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
    private val deviceDetail: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // libraryListState is passed through with the navigation state, so openGroup can use the
        // library list's scroll state as well as the selection.
        openGroup(
            child = child,
            libraryCategory = libraryCategory,
            searchOpen = searchOpen,
            showPlayer = showPlayer,
            selected = selected,
            selectedGroup = selectedGroup,
            homeFilter = homeFilter,
            folderReturnHome = folderReturnHome,
            pageHistory = pageHistory,
            libraryListState = libraryListState,
            selectedPlaylist = selectedPlaylist,
            playlistOpen = playlistOpen,
            deviceDetail = deviceDetail
        )
    }
}
