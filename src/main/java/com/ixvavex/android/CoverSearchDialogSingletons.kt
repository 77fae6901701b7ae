package com.ixvavex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

/** Shared composable lambdas of the cover search dialog. */
// Named apart from the class that the compiler makes for CoverSearchDialog.kt's own lambdas.
object CoverSearchDialogSingletons {
    /**
     * A fixed colour rather than a theme colour, so the icon keeps this tint whatever the
     * surrounding theme.
     */
    internal val searchButtonIcon: @Composable RowScope.() -> Unit = { 
        Icon(
            painter = painterResource(R.drawable.bm_search), 
            contentDescription = "搜索", 
            tint = Color(0xFF111119)
        )
    }
    /**
     * Has no receiver, so it fits plain () -> Unit slots, unlike the RowScope icon above.
     */
    internal val keywordHintText: @Composable () -> Unit = { 
        Text("专辑或歌手关键词")
    }
}
