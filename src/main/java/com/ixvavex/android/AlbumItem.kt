/*
 * Renders one album tile in a lazy list from an index into items: it reads the album string, looks
 * up its GroupSummary and loads artwork asynchronously with produceState. The tile is a 110dp-wide
 * clickable column holding a rounded square and a one-line title. The square shows the cropped
 * artwork once a bitmap arrives, otherwise a tinted music icon. Tapping the tile passes the album
 * string to onAlbumSelect.
 */
package com.ixvavex.android

import android.graphics.Bitmap
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Items and albumGroups are linked by the same album string, and the callback receives that string
 * rather than the index.
 */
internal class AlbumItem(
    private val items: List<String>,
    private val albumGroups: Map<String, GroupSummary>,
    private val onAlbumSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items' bounds, since an out-of-range value throws here.
        val album = items[index]
        // Read during composition so the loader coroutine below uses this composition's context.
        val context = LocalContext.current
        // Null when album has no entry in albumGroups, and that null is still passed to loadAlbumArt.
        val record = albumGroups[album]
        // Keyed on album, so loading reruns when this slot shows another album. It starts null, so the
        // icon shows until a load assigns a value.
        val bitmap by produceState<Bitmap?>(initialValue = null, album) {
            // Runs in a coroutine that is cancelled when album changes or the tile leaves
            // composition; a null result keeps the icon showing.
            value = loadAlbumArt(context, record)
        }
        Column(
            modifier = Modifier
                .width(110.dp)
                .clickable { onAlbumSelect(album) }
                .semantics(properties = AlbumContentDescription(album)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(110.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(surface),
                contentAlignment = Alignment.Center,
            ) {
                // Copied to a local because a delegated property cannot be smart-cast after the
                // null check.
                val current = bitmap
                if (current != null) {
                    // Crop fills the 110dp square and trims artwork whose aspect ratio is not
                    // square.
                    Image(
                        bitmap = current.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        painter = painterResource(R.drawable.bm_music),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = accent,
                    )
                }
            }
            // With maxLines = 1, a title wider than 110dp is cut off at one line.
            Text(
                text = albumTitle(album),
                color = primary,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}
