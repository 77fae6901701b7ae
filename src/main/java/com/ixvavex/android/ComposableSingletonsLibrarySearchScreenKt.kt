package com.ixvavex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas of the library search screen. */
object `ComposableSingletons$LibrarySearchScreenKt` {
    /**
     * The RowScope receiver lets this label be used as a button's Row content.
     */
    internal val `lambda$1952245051`: @Composable RowScope.() -> Unit = { 
        Text("加载更多")
    }
}
