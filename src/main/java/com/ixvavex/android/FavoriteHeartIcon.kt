/*
 * Composable function object that draws a 20 dp heart drawable through ShapeWord, with a label and
 * color chosen by whether id appears in either favorites list.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class FavoriteHeartIcon(
    private val favorites: List<String>,
    private val id: String,
    private val remoteFavorites: List<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Membership in either list is enough: an id found only in remoteFavorites still gets 取消收藏
        // and accent.
        ShapeWord(
            painterResource(R.drawable.bm_heart),
            if (id in favorites || id in remoteFavorites) "取消收藏" else "收藏",
            Modifier.size(20.dp),
            if (id in favorites || id in remoteFavorites) accent else secondary
        )
    }
}
