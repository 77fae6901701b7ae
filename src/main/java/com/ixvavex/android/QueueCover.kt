package com.ixvavex.android

import androidx.compose.ui.unit.sp

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun ProduceStateScope<Bitmap?>.queueCover(
    local: LocalTrack?,
    remote: RemoteTrack?,
    context: Context,
) {
    // Runs lookup and decode on IO; value ends null when neither track yields artwork.
    value = withContext(Dispatchers.IO) {
        // Cached local artwork first, remote artwork as the fallback.
        val artwork = local?.let {
            // Null local artwork also falls through to remote.
            cachedLocalInfo(context, it, File(context.filesDir, "covers/${it.id}")).artwork
        } ?: remote?.let { remoteArtwork(context, it, false, true, false) }
        artwork?.let { decodeArtworkPreview(it) }
    }
}

// A track's cover for a list row, read once per track and artwork revision.
@androidx.compose.runtime.Composable
internal fun trackArtwork(context: Context, local: LocalTrack?, remote: RemoteTrack?, artworkRevisions: Map<String, Int>): Bitmap? {
    val id = local?.id ?: remote?.id
    return androidx.compose.runtime.produceState<Bitmap?>(null, id, artworkRevisions[id]) { queueCover(local, remote, context) }.value
}

// The heart of a row: filled for a favourite, local or remote.
@androidx.compose.runtime.Composable
internal fun FavoriteIconContent(favorites: List<String>, id: String, remoteFavorites: List<String>) =
    FavoriteHeartIcon(favorites, id, remoteFavorites)()
