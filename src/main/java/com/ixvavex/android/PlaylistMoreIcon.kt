/*
 * Draws the 24 dp more-actions icon for a playlist row in the secondary tint.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun PlaylistMoreIcon(list: LocalPlaylist) {
    ShapeWord(
        painter = painterResource(R.drawable.bm_more),
        contentDescription = "更多操作：${list.name}",
        modifier = Modifier.size(24.dp),
        tint = secondary,
    )
}
