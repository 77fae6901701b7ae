package com.ixvavex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas of the device sources screen. */
object `ComposableSingletons$DeviceSourcesScreenKt` {
    /**
     * Title and text slots take plain () -> Unit lambdas. The button labels below use a RowScope
     * receiver to match Row-based button content.
     */
    internal val `lambda$_1495014530`: @Composable () -> Unit = { 
        Text("无法切换服务器")
    }
    internal val `lambda$_2041173193`: @Composable RowScope.() -> Unit = { 
        Text("知道了")
    }
    internal val `lambda$_312855568`: @Composable () -> Unit = { 
        Text("显示名称")
    }
    internal val `lambda$753040865`: @Composable () -> Unit = { 
        Text("编辑设备名称")
    }
    /**
     * Paired with the save label below.
     */
    internal val `lambda$_222286522`: @Composable RowScope.() -> Unit = { 
        Text("取消")
    }
    internal val `lambda$_207525880`: @Composable RowScope.() -> Unit = { 
        Text("保存名称")
    }
}
