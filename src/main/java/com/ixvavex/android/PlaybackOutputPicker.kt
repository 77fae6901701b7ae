/*
 * Opens a system panel for choosing where audio plays, and shows an in-app dialog that lists
 * live-audio routes and switches between them. The launcher tries the platform output switcher
 * first, then a SystemUI broadcast, then the Settings media-output panel, depending on the Android
 * version. The dialog takes a snapshot of routes from the framework MediaRouter and keeps it
 * current through a callback, which is registered while the dialog is in composition and removed
 * when it leaves.
 */
package com.ixvavex.android

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.MediaRouter
import android.media.MediaRouter2
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

fun openSystemPlaybackOutput(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= 34) {
        return MediaRouter2.getInstance(context).showSystemOutputSwitcher()
    }
    if (Build.VERSION.SDK_INT >= 31) {
        val intent = Intent("com.android.systemui.action.LAUNCH_MEDIA_OUTPUT_DIALOG")
            .setPackage("com.android.systemui")
            .putExtra("package_name", context.packageName)
        // Only trust receivers that belong to a (possibly updated) system app.
        val hasSystemOutputDialog = context.packageManager.queryBroadcastReceivers(intent, 0)
            .any {
                (it.activityInfo?.applicationInfo?.flags ?: 0) and
                    (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            }
        // If the broadcast cannot be sent, control falls through to the Settings panel path
        // instead of returning false.
        if (hasSystemOutputDialog && runCatching { context.sendBroadcast(intent) }.isSuccess) {
            return true
        }
    }
    // Reached on API 30 itself, and also on API 31 to 33 when no system receiver was found or
    // sending failed.
    if (Build.VERSION.SDK_INT >= 30) {
        val intent = Intent("com.android.settings.panel.action.MEDIA_OUTPUT")
            .putExtra("com.android.settings.panel.extra.PACKAGE_NAME", context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only activities whose app carries the system or updated-system flag count, so a device
        // with no such handler returns false here.
        val handler = context.packageManager.queryIntentActivities(intent, 0)
            .firstOrNull {
                (it.activityInfo?.applicationInfo?.flags ?: 0) and
                    (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            }
            ?: return false
        // Pins the intent to the chosen system package so that no other app that declares the same
        // action can take the launch.
        intent.setPackage(handler.activityInfo.packageName)
        return runCatching { context.startActivity(intent) }.isSuccess
    }
    return false
}

@Composable
fun PlaybackOutputPicker(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val router = remember(context) {
        context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
    }
    // Keyed on router, so both snapshots are recomputed if the context, and therefore the router,
    // changes.
    var routes by remember(router) { mutableStateOf(router.availableRoutes(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)) }
    var selected by remember(router) { mutableStateOf(router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)) }

    // Registration with active scan lasts only while the dialog is composed, and onDispose removes
    // the same callback instance.
    DisposableEffect(router) {
        val callback = object : MediaRouter.SimpleCallback() {
            override fun onRouteAdded(router: MediaRouter, info: MediaRouter.RouteInfo) {
                routes = router.availableRoutes(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
            }

            override fun onRouteRemoved(router: MediaRouter, info: MediaRouter.RouteInfo) {
                routes = router.availableRoutes(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
            }

            override fun onRouteChanged(router: MediaRouter, info: MediaRouter.RouteInfo) {
                routes = router.availableRoutes(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
            }

            // Also fires after the selectRoute call in a button below, which moves the
            // current-output label to the chosen route.
            override fun onRouteSelected(router: MediaRouter, type: Int, info: MediaRouter.RouteInfo) {
                selected = info
            }
        }
        router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        onDispose { router.removeCallback(callback) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("音频输出") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (routes.isEmpty()) Text("暂无可用音频输出设备")
                routes.forEach { route ->
                    TextButton(
                        onClick = {
                            router.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, route)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (route == selected) "${route.name} · 当前输出" else route.name.toString())
                    }
                }
            }
        },
    )
}

/**
 * Keeps routes that are enabled and whose type mask includes routeType; for example, three routes
 * where one is disabled give a list of two.
 */
private fun MediaRouter.availableRoutes(routeType: Int): List<MediaRouter.RouteInfo> =
    (0 until routeCount).map { getRouteAt(it) }.filter { it.isEnabled && (it.supportedTypes and routeType) != 0 }
