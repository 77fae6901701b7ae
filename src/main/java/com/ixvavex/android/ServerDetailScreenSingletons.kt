/*
 * Holds fixed composable lambdas for the server detail screen, each created once inside an object
 * so every use shares one instance across recompositions. Most emit a single Text for a button,
 * dialog title or menu item; the others wrap a directory row or show a progress bar.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ServerDetailScreenSingletons {

    /**
     * Takes the row's content as its parameter and draws it in a full-width box at least 28 dp
     * tall, aligned to the start edge and centred vertically, so short rows still share one
     * minimum height.
     */
    internal val directoryRow: @Composable (@Composable () -> Unit) -> Unit = { inner ->
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 28.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            inner()
        }
    }

    internal val discardChangesButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "放弃修改")
    }

    internal val keepEditingButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "继续编辑")
    }

    internal val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "重试")
    }

    internal val discardChangesTitle: @Composable () -> Unit = {
        Text(text = "放弃未保存的修改？")
    }

    internal val downloadMenuText: @Composable () -> Unit = {
        Text(text = "下载保存")
    }

    /**
     * The LazyItemScope receiver means it fits only where a lazy list item's content is expected,
     * and it shows an indeterminate bar spanning the item's width.
     */
    internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
    }

    internal val streamMenuText: @Composable () -> Unit = {
        Text(text = "\u5728\u7ebf\u64ad\u653e")
    }
}
