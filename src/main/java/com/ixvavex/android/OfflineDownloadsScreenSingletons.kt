/*
 * Holds fixed composable lambdas for the offline downloads screen's static content: a rotated
 * chevron icon, an empty-list message, button labels and dialog titles. None of them captures
 * state, so each one is built once and reused on every recomposition. Receiver types set where
 * each fits: the RowScope ones go in button content, the LazyItemScope one goes in a lazy list
 * item, and the plain ones fit any slot.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Named apart from the class that the compiler makes for OfflineDownloadsScreen.kt's own lambdas.
object OfflineDownloadsScreenSingletons {
  /**
   * The 180-degree rotation flips the chevron drawable to point the other way, and accessibility
   * services read the content description.
   */
  internal val backIcon: @Composable () -> Unit = {
    ShapeWord(
      painter = painterResource(id = R.drawable.bm_chevron),
      contentDescription = "返回",
      modifier = Modifier.size(24.dp).rotate(180f)
    )
  }

  internal val noOfflineSongsText: @Composable LazyItemScope.() -> Unit = {
    Text(text = "暂无离线歌曲")
  }

  internal val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "删除")
  }

  internal val pauseButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "暂停")
  }

  internal val deleteButtonTextAlt: @Composable RowScope.() -> Unit = {
    Text(text = "删除")
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val deleteButtonTextAlt2: @Composable RowScope.() -> Unit = {
    Text(text = "删除")
  }

  internal val cancelButtonTextAlt: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val offlineLimitTitle: @Composable () -> Unit = {
    Text(text = "离线容量上限")
  }

  internal val deleteOfflineTitle: @Composable () -> Unit = {
    Text(text = "删除离线下载？")
  }
}
