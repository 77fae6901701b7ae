/*
 * Draws one row of a lazy list of online lyrics, taking the lyric by index from the list given at
 * construction. The row's background and title colour depend on whether the shared selected-lyric
 * state holds this lyric's id. Tapping the row runs a SelectLyricClick built from the lyric and
 * that same state. A second label tells word-timed lyrics from line-timed ones by scanning the
 * synced text, and adds the duration when there is one.
 */
package com.ixvavex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex
import kotlin.text.padStart

class LyricItem(
    private val items: List<OnlineLyric>,
    private val selectedLyric: MutableLongState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val l = items[index]
        // Selection is matched by id, so the tint follows whichever id the shared state currently
        // holds, and every row reads the same state.
        val bg = if (selectedLyric.longValue == l.id) accent.copy(alpha = 0.18f) else surface
        // Keyed on the state object and the lyric, so the click handler is built again only when
        // the row shows a different lyric or is given a different state.
        val function = remember(
            selectedLyric,
            l,
        ) { SelectLyricClick(l, selectedLyric) }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(bg)
                    .clickable(onClick = function)
                    .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                l.title + " – " + l.artist,
                modifier = Modifier.weight(1f),
                color = if (selectedLyric.longValue == l.id) accent else primary,
                maxLines = 1,
            )
            // Word-level timestamps ("<m:ss") mark word-by-word lyrics
            val isWord = Regex("<\\d{1,3}:\\d{2}").containsMatchIn(l.synced)
            // Shows the duration as minutes and zero-padded seconds. For example, 185 gives 185/60
            // → 3 and 185 rem 60 → 5, which becomes " · 3:05". A null duration gives an empty
            // suffix.
            val dur =
                l.duration?.let {
                    " · ${(it / 60).toInt()}:${
                        it
                            .toInt()
                            .rem(60)
                            .toString()
                            .padStart(2, '0')
                    }"
                }.orEmpty()
            Text(
                (if (isWord) "逐字" else "逐行") + dur,
                color = secondary,
                fontSize =
                    12.sp,
            )
        }
    }
}
