/*
 * Keeps the add-server screen's composable lambdas as fields of one object, so each is built once
 * when the object is first used and every caller reuses the same instance.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Shared composable lambdas of the add-server screen. */
object AddServerScreenSingletons {
    /**
     * The RowScope receiver lets this fill a button-style row slot, and the text takes the
     * serverAccent color.
     */
    internal val findSharesButtonText: @Composable RowScope.() -> Unit = { 
        Text("查找共享", color = serverAccent)
    }
    /**
     * Rotating 180 degrees makes the chevron drawable point the opposite way, drawn at 24dp with
     * the serverText tint.
     */
    internal val backIcon: @Composable () -> Unit = { 
        ShapeWord(
            painter = painterResource(R.drawable.bm_chevron), 
            contentDescription = "返回", 
            modifier = Modifier.size(24.dp).rotate(180f), 
            tint = serverText
        )
    }
}
