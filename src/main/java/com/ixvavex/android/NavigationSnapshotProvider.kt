/*
 * Bundles navigation and page-visibility Compose state holders into a function object that returns
 * a JSONObject built by navigationSnapshot. The holders themselves are kept rather than their
 * values, so each invocation hands navigationSnapshot the live state objects as they are at that
 * moment. The class adds no logic of its own; it only fixes the argument list so that callers can
 * take a plain () -> JSONObject.
 */
package com.ixvavex.android

import androidx.compose.runtime.State

import org.json.JSONObject

/**
 * Every constructor property is forwarded unchanged to navigationSnapshot; navigationNas is a
 * read-only State, while the others are mutable holders.
 */
internal class NavigationSnapshotProvider(
    private val homeScroll: androidx.compose.foundation.ScrollState,
    private val settingsScroll: androidx.compose.foundation.ScrollState,
    private val libraryListState: androidx.compose.foundation.lazy.LazyListState,
    private val selected: androidx.compose.runtime.MutableIntState,
    private val libraryCategory: androidx.compose.runtime.MutableIntState,
    private val selectedGroup: androidx.compose.runtime.MutableState<String?>,
    private val homeFilter: androidx.compose.runtime.MutableIntState,
    private val folderReturnHome: androidx.compose.runtime.MutableState<Boolean>,
    private val searchOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val showPlayer: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedPlaylist: androidx.compose.runtime.MutableState<String?>,
    private val playlistOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val deviceDetail: androidx.compose.runtime.MutableState<Boolean>,
    private val pageHistory: androidx.compose.runtime.MutableState<List<String>>,
    private val searchText: androidx.compose.runtime.MutableState<String>,
    private val searchFilter: androidx.compose.runtime.MutableIntState,
    private val libraryTrackInfo: androidx.compose.runtime.MutableState<String?>,
    private val offlineTab: androidx.compose.runtime.MutableIntState,
    private val serverRoute: androidx.compose.runtime.MutableState<String?>,
    private val navigationNas: State<String>,
    private val addingServer: androidx.compose.runtime.MutableState<Boolean>,
    private val homeSection: androidx.compose.runtime.MutableIntState,
    private val showQueuePage: androidx.compose.runtime.MutableState<Boolean>,
    private val showDetailsPage: androidx.compose.runtime.MutableState<Boolean>,
    private val showLyricsPage: androidx.compose.runtime.MutableState<Boolean>,
) : () -> JSONObject {
    // Arguments are positional and must follow navigationSnapshot's parameter order. Many of them
    // share a type, such as MutableIntState or MutableState<Boolean>, so two swapped entries would
    // still compile while passing the wrong state.
    override fun invoke(): JSONObject = navigationSnapshot(
        homeScroll, settingsScroll, libraryListState, selected, libraryCategory, selectedGroup,
        homeFilter, folderReturnHome, searchOpen, showPlayer, selectedPlaylist,
        playlistOpen, deviceDetail, pageHistory, searchText, searchFilter,
        libraryTrackInfo, offlineTab, serverRoute, navigationNas, addingServer,
        homeSection, showQueuePage, showDetailsPage, showLyricsPage,
    )
}
