/*
 * Packages a context and an optional summary as a no-argument function that returns albumArtwork's
 * nullable bitmap.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap

private data class AlbumArtworkLoad(
    private val context: Context,
    private val summary: GroupSummary?,
) : () -> Bitmap? {
    override fun invoke(): Bitmap? = albumArtwork(
        context,
        summary,
    )
}
