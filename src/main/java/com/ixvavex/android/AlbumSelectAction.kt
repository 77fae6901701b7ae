/*
 * Binds an album name to a select callback as a no-argument action.
 */
package com.ixvavex.android

internal class AlbumSelectAction(
    private val onAlbumSelect: (String) -> Unit,
    private val album: String,
) : () -> Unit {
    override fun invoke() {
        onAlbumSelect(album)
    }
}
