/*
 * Keeps the fixed texts of the device sources screen's dialogs, a server-switch failure notice and
 * a device-name editor, as single lambda instances reused on every use.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas of the device sources screen. */
object DeviceSourcesScreenSingletons {
    internal val switchFailedTitle: @Composable () -> Unit = { 
        Text("无法切换服务器")
    }
    /**
     * Button texts take a RowScope receiver to fit row content slots, while titles and labels are
     * plain composables.
     */
    internal val gotItButtonText: @Composable RowScope.() -> Unit = { 
        Text("知道了")
    }
    internal val displayNameLabel: @Composable () -> Unit = { 
        Text("显示名称")
    }
    internal val editDeviceNameText: @Composable () -> Unit = { 
        Text("编辑设备名称")
    }
    internal val cancelButtonText: @Composable RowScope.() -> Unit = { 
        Text("取消")
    }
    internal val saveNameButtonText: @Composable RowScope.() -> Unit = { 
        Text("保存名称")
    }
}
