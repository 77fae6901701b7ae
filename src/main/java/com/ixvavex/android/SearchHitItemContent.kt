/*
 * Renders one search hit per list index. invoke looks up the hit and builds a SearchHitClickAction
 * from it. That action also captures the focus manager, close and play callbacks, the group
 * callback, list scroll state, return index and offset, the search term and recent-search storage.
 * The action and the colors then go to SearchHitRow.
 */
package com.ixvavex.android

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color

// Per-item content of the search results list: one SearchHitRow per hit, with its tap action
// remembered on everything the action captures.
class SearchHitItemContent(
  private val items: List<SearchHit>,
  private val primaryColor: Color,
  private val secondaryColor: Color,
  private val surfaceColor: Color,
  private val borderColor: Color,
  private val term: String,
  private val recent: MutableState<List<String>>,
  private val store: SharedPreferences,
  private val focus: FocusManager,
  private val onClose: () -> Unit,
  private val onPlayLocal: (SearchHit) -> Unit,
  private val onPlayRemote: (SearchHit) -> Unit,
  private val returnIndex: MutableIntState,
  private val listState: LazyListState,
  private val returnOffset: MutableIntState,
  private val onGroup: (String, String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    // Direct indexing: i must be a valid index into items.
    val h = items[i]
    // The keys cover every value the action captures, so a changed hit, term or callback rebuilds
    // it; colors are not captured and do not affect it.
    val onTap = remember(term, recent, store, focus, onClose, onPlayLocal, onPlayRemote, returnIndex, listState, returnOffset, onGroup, h) {
      SearchHitClickAction(h, focus, onClose, onPlayLocal, onPlayRemote, listState, onGroup, term, recent, store, returnIndex, returnOffset)
    }
    // The sixth argument is the constant false for every hit rendered here.
    SearchHitRow(
      h,
      primaryColor,
      secondaryColor,
      surfaceColor,
      borderColor,
      false,
      onTap,
    )
  }
}
