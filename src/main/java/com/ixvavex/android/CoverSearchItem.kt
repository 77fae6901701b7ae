/*
 * Draws one row of an artwork candidate list inside a lazy list. Each instance holds the whole
 * candidate list plus the shared selection and saving states, and each call draws the entry at the
 * given index. Tapping a row writes its pair into the shared selection state. That recomposes the
 * rows, so only the candidate whose id matches is tinted, enlarged and labelled. While saving is
 * true, the rows ignore taps.
 */
package com.ixvavex.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CoverSearchItem(
    private val items: List<Pair<OnlineArtwork.Candidate, ByteArray>>,
    private val primary: Color,
    private val selectedState: MutableState<Pair<OnlineArtwork.Candidate, ByteArray>?>,
    private val savingState: MutableState<Boolean>,
    private val accent: Color,
    private val secondary: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val candidatePair = items[index]
        val candidate = candidatePair.first
        val data = candidatePair.second
        // Decoding is keyed on the byte array, so it reruns only when the row gets different data.
        // A null result leaves the row without an image.
        val preview = remember(data) { decodeArtworkPreview(data)?.asImageBitmap() }
        val selected = selectedState.value
        // Rows are matched by candidate id rather than by pair equality, and when nothing is
        // selected no row is active.
        val active = selected?.first?.id == candidate.id
        val saving = savingState.value
        // Remembering the lambda per pair keeps the same click handler across recompositions of an
        // unchanged row.
        val click = remember(candidatePair) { { selectedState.value = candidatePair } }
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(primary.copy(alpha = if (active) .14f else .05f))
                .clickable(enabled = !saving, role = Role.Button, onClick = click)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            preview?.let {
                Image(
                    it,
                    null,
                    Modifier
                        .size(if (active) 132.dp else 84.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            }
            Column(Modifier.weight(1f)) {
                Text(candidate.title, color = primary, fontWeight = FontWeight.SemiBold)
                Text(candidate.artist, color = secondary, fontSize = 14.sp)
            }
            if (active) Text("已选", color = accent)
        }
    }
}
