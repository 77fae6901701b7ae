/*
 * Starts playback of a library row as a reusable no-argument callback.
 */
package com.ixvavex.android

import android.content.Context

class LibraryRowPlayAction(
    private val id: String,
    private val compactAlbum: Boolean,
    private val rowIDs: List<String>,
    private val groupIds: List<String>,
    private val context: Context,
    private val playPlaylist: (String, LocalPlaylist) -> Unit
) : (() -> Unit) {
    override fun invoke() {
        playLibraryRow(
            context,
            playPlaylist,
            id,
            if (compactAlbum) rowIDs else groupIds
        )
    }
}
