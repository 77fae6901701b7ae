/*
 * Row click handler that holds a row id, its detail ids and a context, and forwards them to
 * playLibraryRow when invoked.
 */
package com.ixvavex.android

import android.content.Context

internal class PlayLibraryRowAction(
    private val id: String,
    private val detailIds: List<String>,
    private val context: Context,
    private val playPlaylist: (String, LocalPlaylist) -> Unit,
) : () -> Unit {
    override fun invoke() {
        playLibraryRow(context, playPlaylist, id, detailIds)
    }
}
