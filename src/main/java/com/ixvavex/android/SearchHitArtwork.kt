/*
 * Loads a search hit's artwork as the album artwork of its group.
 */
package com.ixvavex.android

import android.content.Context
import android.graphics.Bitmap

internal suspend fun searchHitArtwork(context: Context, hit: SearchHit): Bitmap? = albumArtwork(context, hit.group)
