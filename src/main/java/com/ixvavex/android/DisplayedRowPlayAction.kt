/*
 * Wraps a row's play request as a reusable no-argument callback, playing id against the currently
 * displayed ids.
 */
package com.ixvavex.android

import android.content.Context

class DisplayedRowPlayAction(
    private val id: String,
    private val displayedIds: List<String>,
    private val context: Context,
    private val playPlaylist: (String, LocalPlaylist) -> Unit
) : (() -> Unit) {
    override fun invoke() {
        playLibraryRow(context, playPlaylist, id, displayedIds)
    }
}
