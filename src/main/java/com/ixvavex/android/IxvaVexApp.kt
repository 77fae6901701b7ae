package com.ixvavex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Bottom-bar labels, in the order of GlassNavigationBar's icons.
private val tabLabels = listOf("首页", "音乐库", "队列", "设备")

@Composable
fun IxvaVexApp(activity: MainActivity) {
    val selected = rememberSaveable { mutableIntStateOf(0) }
    Box(Modifier.fillMaxSize().background(background)) {
        Box(Modifier.align(Alignment.BottomCenter)) {
            GlassNavigationBar(
                tabs = tabLabels,
                indices = listOf(0, 1, 3),
                selectedIndex = selected.intValue,
                isDark = false,
                selectedColor = accent,
                unselectedColor = secondary,
                reduceMotion = false,
                compact = false,
                onSelect = { selected.intValue = it },
            )
        }
    }
}
