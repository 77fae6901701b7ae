/*
 * Jumps the library list to targetIndex with no animation; it suspends, so it must be called from
 * a coroutine.
 */
package com.ixvavex.android

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollLibraryToItem(
    libraryListState: LazyListState,
    targetIndex: Int,
) {
    libraryListState.scrollToItem(targetIndex)
}
