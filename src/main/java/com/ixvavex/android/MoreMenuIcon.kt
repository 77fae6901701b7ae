/*
 * Draws the bm_more drawable through ShapeWord at 24 dp, tinted with the secondary color given at
 * construction. It is packaged as a composable lambda object with a fixed content description, so
 * it can be passed where icon content is expected.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class MoreMenuIcon(
    private val secondary: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ShapeWord(painter = painterResource(R.drawable.bm_more), contentDescription = "文件操作", modifier = Modifier.size(24.dp), tint = secondary)
    }
}
