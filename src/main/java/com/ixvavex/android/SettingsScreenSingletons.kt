/*
 * Holds shared composable lambdas for the settings screen: three RowScope text labels and two
 * back-arrow icons built from the same chevron drawable.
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

internal object SettingsScreenSingletons {

    /**
     * The RowScope receiver lets these labels be passed as content to composables that take a
     * RowScope lambda, such as Material buttons.
     */
    internal val `lambda$-444391116`: @Composable RowScope.() -> Unit = {
        Text(text = "\u5728\u7ebf\u9690\u79c1\u653f\u7b56")
    }

    internal val `lambda$1787418795`: @Composable RowScope.() -> Unit = {
        Text(text = "\u8054\u7cfb\u652f\u6301")
    }

    /**
     * Draws the chevron at 24 dp, rotated 180 degrees and tinted with textColor, through
     * ShapeWord; backIconAlt passes the same arguments to a Material Icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        ShapeWord(
            painter = painterResource(id = R.drawable.bm_chevron),
            contentDescription = "\u8fd4\u56de",
            modifier = Modifier.size(24.dp).rotate(180f),
            tint = textColor,
        )
    }

    internal val backIconAlt: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.bm_chevron),
            contentDescription = "\u8fd4\u56de",
            modifier = Modifier.size(24.dp).rotate(180f),
            tint = textColor,
        )
    }

    internal val `lambda$-523949932`: @Composable RowScope.() -> Unit = {
        Text(text = "\u53d6\u6d88")
    }
}
