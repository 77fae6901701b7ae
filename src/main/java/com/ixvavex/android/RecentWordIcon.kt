/*
 * Composable lambda that draws a 20 dp close icon in the given tint. Its accessibility description
 * names the history word that it deletes.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

class RecentWordIcon(
    private val word: String,
    private val tint: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = ShapeWord(
        painter = painterResource(R.drawable.bm_close),
        contentDescription = "删除搜索记录：$word",
        modifier = Modifier.size(20.dp),
        tint = tint,
    )
}
