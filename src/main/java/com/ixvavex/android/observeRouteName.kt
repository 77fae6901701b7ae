/*
 * Feeds a produceState value with the name of the selected live-audio route, or a fixed
 * placeholder when the name is null.
 */
package com.ixvavex.android

import android.content.Context
import android.media.MediaRouter

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.delay

// Polls the name of the selected audio route every 500 ms.
private suspend fun ProduceStateScope<String>.observeRouteName(context: Context) {
    val router = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
    // The loop only ends when the producing coroutine is cancelled, and delay is where that
    // cancellation takes effect.
    while (true) {
        @Suppress("DEPRECATION")
        value = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).name?.toString() ?: "未知"
        delay(500)
    }
}
