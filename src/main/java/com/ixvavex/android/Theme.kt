/*
 * Defines the app's colour palette and shared sizes, with several names that are aliases for the
 * same values. It also has a composable that gives a dialog's window dark system-bar icons and a
 * helper that turns two ARGB longs into a gradient colour pair.
 */
package com.ixvavex.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// The app's colours and shared sizes, in one place.
internal val primary = Color(0xFF1D1A22)
internal val secondary = Color(0xFF6E6478)
internal val accent = Color(0xFF8E4FB5)
internal val surface = Color(0xFFF3EFF6)
internal val background = Color(0xFFFBF8FD)
internal val border = Color(0xFFE0D7E6)
internal val themeError = Color(0xFFB3261E)
internal val brandPink = Color(0xFFE05A8A)
/**
 * From here on these are aliases that share the values above, so changing a base colour changes
 * them too.
 */
internal val textColor = primary
/**
 * Both primary and Primary would compile to a getter named getPrimary; the JVM name keeps them
 * apart.
 */
@get:JvmName("getPrimaryAlias") internal val Primary = primary
@get:JvmName("getSecondaryAlias") internal val Secondary = secondary
@get:JvmName("getAccentAlias") internal val Accent = accent
@get:JvmName("getSurfaceAlias") internal val Surface = surface
internal val serverBar = surface
internal val serverText = primary
internal val serverSecondary = secondary
internal val serverAccent = accent

internal val compactMusicRowHeight = 64.dp
internal val compactMusicArtworkSize = 48.dp

// Dark status and navigation bar icons over a dialog's light full-screen window.
@androidx.compose.runtime.Composable
internal fun ApplyDialogSystemBarAppearance() {
    val view = androidx.compose.ui.platform.LocalView.current
    // Outside a dialog window the view has no DialogWindowProvider parent, so nothing is changed.
    val window = (view.parent as? androidx.compose.ui.window.DialogWindowProvider)?.window ?: return
    // SideEffect reapplies the setting after every successful composition.
    androidx.compose.runtime.SideEffect {
        androidx.core.view.WindowCompat.getInsetsController(window, view).apply {
            // Light appearance means the bars draw dark icons.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }
}

// The two colours of a placeholder cover's gradient.
internal fun artworkTones(from: Long, to: Long): List<Color> = listOf(Color(from), Color(to))
