/*
 * Draws a scrolling settings page in which each choice lives in a remembered state seeded once
 * from the "settings" or "resume" preferences and written back with apply() whenever it changes.
 * Toggle rows, cache-size buttons and resume-threshold buttons all follow that read-once,
 * write-on-click pattern. Setting the offline flag replaces the whole page with
 * OfflineDownloadsScreen until its back lambda or the system back button clears the flag. The
 * reduce-motion state is owned by the caller, so flipping it here changes the caller's value as
 * well.
 */
package com.ixvavex.android

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvavex.shared.AppInfo
import com.ixvavex.shared.settingsDataAndPermissionsText
import com.ixvavex.shared.settingsHelpText

/**
 * Cache limits in MiB; a stored value outside this list leaves every button in the secondary
 * colour.
 */
private val cacheSizes = listOf(64, 128, 256, 512)
/**
 * Resume thresholds in minutes, where 0 is shown with its own label instead of a minute count.
 */
private val resumeThresholds = listOf(0, 15, 30)

// The app's settings, each stored where the code that follows it reads it.
@Composable
internal fun SettingsScreen(activity: MainActivity, scroll: ScrollState, reduceMotion: MutableState<Boolean>, onBack: () -> Unit) {
    val singletons = SettingsScreenSingletons
    // The resume threshold lives in its own preference file, apart from the other settings.
    val settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val resume = activity.getSharedPreferences("resume", Context.MODE_PRIVATE)
    // remember reads each preference only on first composition, and a missing key yields true.
    val autoLyrics = remember { mutableStateOf(settings.getBoolean("autoLyrics", true)) }
    val autoCover = remember { mutableStateOf(settings.getBoolean("autoCover", true)) }
    val cacheMiB = remember { mutableIntStateOf(resourceCacheLimit(activity)) }
    // With no stored value the threshold starts at 15, so the 15 button is highlighted.
    val threshold = remember { mutableIntStateOf(resume.getInt("thresholdMinutes", 15)) }
    // Once set, the clear-cache label stays changed for as long as this composition keeps the
    // state.
    val cleared = remember { mutableStateOf(false) }
    val offline = remember { mutableStateOf(false) }
    // This is remembered by SettingsScreen, not the offline page, so the chosen tab survives
    // closing and reopening that page.
    val offlineTab = remember { mutableIntStateOf(0) }
    val offlineLimit = remember { mutableIntStateOf(activity.maxOfflineMiB) }
    // Enabled only while the offline page is open, so back closes that page first and otherwise
    // goes to other handlers.
    BackHandler(enabled = offline.value) { offline.value = false }
    // The early return means none of the settings page is composed while offline is true. Tracks
    // whose offlineCopy is null are left out, play wraps the single track in a one-item playlist,
    // and delete reloads the track list so the page reflects the removal.
    if (offline.value) return OfflineDownloadsScreen(
        tracks = activity.tracks.filter { it.offlineCopy == true },
        pending = activity.downloads.values.toList(),
        limitMiB = offlineLimit.intValue,
        setLimit = { offlineLimit.intValue = it; settings.edit().putInt("offlineLimitMiB", it).apply() },
        play = { track -> activity.playPlaylist(track.id, LocalPlaylist("offline", "离线下载", listOf(track.id))) },
        delete = { track -> activity.library.delete(track); activity.reloadTracks() },
        back = { offline.value = false },
        selectedTab = offlineTab.intValue,
        selectTab = { offlineTab.intValue = it },
    )
    // Makes the whole row the click target; a click stores the new value in the state and saves it
    // under key.
    @Composable
    fun toggle(label: String, state: MutableState<Boolean>, key: String) = Row(
        Modifier.fillMaxWidth().toggleable(state.value) { state.value = it; settings.edit().putBoolean(key, it).apply() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = primary, modifier = Modifier.weight(1f))
        // A null callback makes the switch display only, so a tap is handled by the row's
        // toggleable.
        Switch(checked = state.value, onCheckedChange = null)
    }
    Column(Modifier.fillMaxWidth().verticalScroll(scroll).padding(horizontal = 20.dp)) {
        ShapeButton(onClick = onBack, content = singletons.backIcon)
        Text(AppInfo.name, color = primary, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(AppInfo.tagline, color = secondary)
        toggle("自动匹配歌词", autoLyrics, "autoLyrics")
        toggle("自动补全封面", autoCover, "autoCover")
        toggle("减少动画", reduceMotion, "reduceMotion")
        Text("缓存上限", color = primary, modifier = Modifier.padding(top = 12.dp))
        Row {
            // For example, with 256 stored, only the 256 MiB label is drawn in accent, and tapping
            // 512 moves the highlight and saves 512.
            cacheSizes.forEach { size ->
                TextButton(onClick = { cacheMiB.intValue = size; settings.edit().putInt("resourceCacheMiB", size).apply() }) {
                    Text("$size MiB", color = if (cacheMiB.intValue == size) accent else secondary)
                }
            }
        }
        // The next composition takes the early return above and shows the offline page.
        TextButton(onClick = { offline.value = true }) { Text("离线下载", color = accent) }
        // The label changes only after the clear call returns.
        TextButton(onClick = { trackCache(activity).clear(); cleared.value = true }) { Text(if (cleared.value) "缓存已清理" else "清理缓存", color = accent) }
        Text("长曲目续播", color = primary, modifier = Modifier.padding(top = 12.dp))
        Row {
            // Tapping 30 stores 30 under thresholdMinutes and highlights that button; tapping 0
            // selects the off label.
            resumeThresholds.forEach { minutes ->
                TextButton(onClick = { threshold.intValue = minutes; resume.edit().putInt("thresholdMinutes", minutes).apply() }) {
                    Text(if (minutes == 0) "关闭" else "$minutes 分钟以上", color = if (threshold.intValue == minutes) accent else secondary)
                }
            }
        }
        Text(settingsHelpText(), color = secondary, fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp))
        Text(settingsDataAndPermissionsText(), color = secondary, fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp))
        // The code holds no action for these two.
        Row {
            TextButton(onClick = {}, content = singletons.`lambda$-444391116`)
            TextButton(onClick = {}, content = singletons.`lambda$1787418795`)
        }
    }
}
