package com.ixvavex.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A button's placeholder shape with its word under it, so that a reader sees what it does.
@Composable
internal fun ShapeWord(painter: Painter, contentDescription: String, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(painter, null, modifier, tint)
        Text(contentDescription, color = tint, fontSize = 11.sp, maxLines = 1)
    }
}

// A button that holds a ShapeWord: an IconButton is too small for the word.
@Composable
internal fun ShapeButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable () -> Unit) =
    TextButton(onClick, modifier, enabled, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) { content() }
