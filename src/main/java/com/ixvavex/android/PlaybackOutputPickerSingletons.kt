/*
 * Holds two stateless text lambdas for the playback output picker, one for RowScope button content
 * and one for a plain slot.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Named apart from the class that the compiler makes for PlaybackOutputPicker.kt's own lambdas.
object PlaybackOutputPickerSingletons {
  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
  }

  internal val outputPickerTitle: @Composable () -> Unit = {
    Text(text = "选择输出设备")
  }
}
