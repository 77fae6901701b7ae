/*
 * Sets an element's accessibility content description to a fixed label followed by albumTitle of
 * the group.
 */
package com.ixvavex.android

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal data class AlbumContentDescription(
    private val group: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "专辑：${albumTitle(group)}"
    }
}
