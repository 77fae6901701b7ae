/*
 * Renders one entry of a lazy list from state supplied at construction. invoke(scope, i) reads the
 * query at index i and builds a row with two touch targets. The body's click runs a
 * RecentSelectAction built from the query, focus manager, input and filter state. The trailing
 * button runs a RecentRemoveAction built from the query, the recent list state and the preferences
 * store.
 */
package com.ixvavex.android

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Per-item content of the recent-searches list: a tappable query row that selects the query,
// a trailing button that removes it from the stored history, and a divider below.
class RecentSearchItemContent(
    private val items: List<String>,
    private val borderColor: Color,
    private val input: MutableState<String>,
    private val filter: MutableIntState,
    private val focus: FocusManager,
    private val recent: MutableState<List<String>>,
    private val store: SharedPreferences,
    private val secondaryColor: Color,
    private val primaryColor: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexes items directly, so i must lie within its bounds or this throws
        // IndexOutOfBoundsException.
        val q = items[i]
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on the query and every state holder the action captures, so recompositions
            // reuse one instance; a different query at this index makes a new action.
            val selectQ = remember(q, input, filter, focus) {
                RecentSelectAction(q, focus, input, filter)
            }
            // weight(1f) gives this clickable area all the width left after the trailing
            // IconButton, with a 48dp minimum height inside the 52dp outer row.
            Row(
                Modifier.weight(1f).heightIn(min = 48.dp).clickable(onClick = selectQ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.bm_search_history),
                    contentDescription = null,
                    modifier = Modifier.padding(horizontal = 8.dp).size(20.dp),
                    tint = secondaryColor,
                )
                // One line with ellipsis, so a long query is cut short inside the weighted area
                // instead of pushing the remove button out.
                Text(
                    q,
                    color = primaryColor,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Remembered the same way as the select action, keyed on the query, the recent list
            // state and the store it captures.
            val removeQ = remember(q, recent, store) {
                RecentRemoveAction(q, recent, store)
            }
            IconButton(onClick = removeQ) { RecentRemoveIcon(q, secondaryColor) }
        }
        // Emitted after the Row, so it sits below each entry, indented 40dp from the start edge.
        HorizontalDivider(
            Modifier.padding(start = 40.dp),
            color = borderColor,
        )
    }
}
