/*
 * Renders one saved entry from a lazy list as an assist chip. The list calls it with an index, and
 * tapping the chip passes that entry to state.browse.
 */
package com.ixvavex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class SavedSmbChip(
    private val items: List<SavedSmb>,
    private val state: SmbUiState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val saved = items[index]
        AssistChip(
            onClick = {
                state.browse(saved)
            },
            label = { Text(saved.label) },
        )
    }
}
