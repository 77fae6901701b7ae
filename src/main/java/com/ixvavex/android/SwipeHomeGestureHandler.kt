/*
 * Watches vertical drags on a pointer-input area and, when a drag ends far enough downward,
 * selects tab 0 through selectTab and hides the player. Drag distance for one gesture is summed in
 * a local variable that is reset at each drag start.
 */
package com.ixvavex.android

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class SwipeHomeGestureHandler(
    private val pageHistory: MutableState<List<String>>, private val searchState: SaveableStateHolder, private val searchOpen: MutableState<Boolean>,
    private val searchText: MutableState<String>, private val searchFilter: MutableIntState, private val selected: MutableIntState,
    private val homeFilter: MutableIntState, private val libraryCategory: MutableIntState, private val selectedGroup: MutableState<String?>,
    private val folderReturnHome: MutableState<Boolean>, private val deviceDetail: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // It is local to invoke, so each pointer-input coroutine keeps its own total. Positive
        // values mean downward movement, since y grows downward in Compose.
        var dragY = 0f
        // Only onDragEnd is supplied, so a cancelled drag runs no check. Worked case: drags of
        // 40px and 50px sum to 90px, which passes at density 1.0 (84px) but not at density 2.0
        // (168px).
        detectVerticalDragGestures(
            onDragStart = { dragY = 0f },
            onDragEnd = {
                // A downward swipe of at least 84dp returns to the home tab and hides the player
                if (dragY >= 84.dp.toPx()) {
                    // 0 is the tab index argument. selectTab takes its states positionally, and
                    // several share the MutableIntState type, so a swap would still compile.
                    selectTab(pageHistory, searchState, searchOpen, searchText, searchFilter, selected, homeFilter, libraryCategory, selectedGroup, folderReturnHome, deviceDetail, 0)
                    // The player is hidden only here, after the tab switch, so other selectTab
                    // calls leave showPlayer as it was.
                    showPlayer.value = false
                }
            }
        ) { _, dragAmount -> dragY += dragAmount }
    }
}
