/*
 * A callable that fetches the group's album artwork on whatever thread invokes it.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap

internal class AlbumArtworkFetch(
    private val context: Context,
    private val group: GroupSummary,
) : () -> Bitmap? {
    override fun invoke(): Bitmap? = albumArtwork(context, group)
}
