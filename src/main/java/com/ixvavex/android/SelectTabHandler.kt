/*
 * Adapts selectTab to an (Int) -> Unit callback by capturing the history, search, tab, library,
 * folder and device-detail state, so a caller only supplies the tapped index.
 */
package com.ixvavex.android

internal class SelectTabHandler(
    private val pageHistory: androidx.compose.runtime.MutableState<List<String>>,
    private val searchState: androidx.compose.runtime.saveable.SaveableStateHolder,
    private val searchOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val searchText: androidx.compose.runtime.MutableState<String>,
    private val searchFilter: androidx.compose.runtime.MutableIntState,
    private val selected: androidx.compose.runtime.MutableIntState,
    private val homeFilter: androidx.compose.runtime.MutableIntState,
    private val libraryCategory: androidx.compose.runtime.MutableIntState,
    private val selectedGroup: androidx.compose.runtime.MutableState<String?>,
    private val folderReturnHome: androidx.compose.runtime.MutableState<Boolean>,
    private val deviceDetail: androidx.compose.runtime.MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Positional call with the index last. Several parameters share a type (MutableIntState,
        // MutableState<Boolean>), so reordering these arguments would compile but pass the wrong
        // state.
        selectTab(
            pageHistory, searchState, searchOpen, searchText, searchFilter,
            selected, homeFilter, libraryCategory, selectedGroup,
            folderReturnHome, deviceDetail, index,
        )
    }
}
