/*
 * Draws a capsule-shaped bottom tab bar with a highlight that slides behind the selected tab. The
 * caller gives the display order in indices, and each value there indexes both tabs and the local
 * icon list. selectedIndex is mapped to a position in that order, and that position drives both
 * the indicator offset and each item's selected state. A tap only reports the item's tab index
 * through onSelect, so the bar moves only after the caller passes the new selectedIndex back.
 * reduceMotion replaces the slide and press animations with snaps.
 */
package com.ixvavex.android

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Side margin between the capsule and the screen edges, applied after the system navigation bar
 * inset.
 */
internal val bottomBarInset = 20.dp
/**
 * Outer height of the capsule; the inner 4dp padding leaves 47dp for the indicator and items.
 */
internal val bottomBarHeight = 55.dp

/**
 * When selectedIndex, after the 2-to-0 mapping, is not in indices, selectedPosition is -1: no item
 * is marked selected and no indicator is drawn.
 */
@Composable
internal fun GlassNavigationBar(
    tabs: List<String>,
    indices: List<Int>,
    selectedIndex: Int,
    isDark: Boolean,
    selectedColor: Color,
    unselectedColor: Color,
    reduceMotion: Boolean,
    compact: Boolean,
    onSelect: (Int) -> Unit
) {
    // Selection index 2 is highlighted as tab 0.
    val selectedPosition = indices.indexOf(if (selectedIndex == 2) 0 else selectedIndex)
    // Looked up by tab index rather than by position, so every value in indices must be below 4
    // and also below tabs.size, or the lookup below throws.
    val icons = listOf(
        R.drawable.bm_home,
        R.drawable.bm_music,
        R.drawable.bm_queue,
        R.drawable.bm_device
    )
    // Theme-dependent palette; edge supplies the border gradients, and surface is the capsule
    // fill.
    val edge = Color(if (isDark) 0xFFECE4FF else 0xFF81758D)
    val surface = Color(if (isDark) 0xFF232333 else 0xFFF3EFF6)
    val glass = if (isDark) Color(0xFFDACEF0) else Color.White
    val selectedEdge = Color(if (isDark) 0xFFAF9AB9 else 0xFFE0CDE3)
    // Translucent top colour of the selection indicator's gradient.
    val selectedFill = glass.copy(alpha = 0.25f)
    val outerBorder = Brush.verticalGradient(
        listOf(
            edge.copy(alpha = 0.35f),
            edge.copy(alpha = 0.16f)
        )
    )
    // Shared base that handles full width, the system navigation bar inset and the side margin
    // before the capsule styling is added.
    val navigationContainer = Modifier.fillMaxWidth()
        .navigationBarsPadding()
        .padding(horizontal = bottomBarInset)
    // Modifier order matters here. The outer padding sits outside the 55dp height, and shadow,
    // clip, background and border all follow the circle shape. The last padding(4.dp) insets the
    // content so the indicator stays inside the border. Non-compact adds 8dp above and 4dp below.
    val capsule = navigationContainer
        .padding(top = if (compact) 0.dp else 8.dp, bottom = 4.dp)
        .height(bottomBarHeight)
        .shadow(5.dp, CircleShape)
        .clip(CircleShape)
        .background(surface.copy(alpha = if (isDark) 0.72f else 0.88f))
        .background(
            Brush.verticalGradient(
                listOf(
                    glass.copy(alpha = 0.1f),
                    Color.Transparent
                )
            )
        )
        .border(1.dp, outerBorder, CircleShape)
        .padding(4.dp)

    Box(modifier = capsule) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Equal share per tab, matching the weight(1f) items in the Row; for example, 320dp
            // with four indices gives 80dp.
            val itemWidth = maxWidth / indices.size
            // Animates to itemWidth times position, so position 2 at 80dp targets 160dp.
            // coerceAtLeast(0) keeps the -1 case from producing a negative offset.
            val indicatorOffset by androidx.compose.animation.core.animateDpAsState(
                targetValue = itemWidth * selectedPosition.coerceAtLeast(0),
                animationSpec = if (reduceMotion) {
                    androidx.compose.animation.core.snap()
                } else {
                    // The second control point's y of 1.12 makes the indicator overshoot slightly
                    // past its target before settling.
                    tween(390, easing = CubicBezierEasing(0.22f, 1.12f, 0.37f, 1f))
                },
                label = "glassTabSelection"
            )
            // The indicator is drawn first, so the Row of items paints on top of it.
            if (selectedPosition >= 0) {
                Box(
                    modifier = Modifier.offset(x = indicatorOffset)
                        .width(itemWidth)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    selectedFill,
                                    selectedEdge.copy(alpha = 0.22f)
                                )
                            )
                        )
                        .border(
                            1.dp,
                            Brush.verticalGradient(
                                listOf(
                                    edge.copy(alpha = 0.43f),
                                    edge.copy(alpha = 0.16f)
                                )
                            ),
                            CircleShape
                        )
                ) {
                    // A 12dp blurred gradient strip along the indicator's top edge adds a sheen.
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .height(12.dp)
                            .blur(8.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        glass.copy(alpha = 0.19f),
                                        Color.Transparent
                                    )
                                )
                            )
                    )
                }
            }

            // selectableGroup marks the items as one selection group for accessibility services.
            Row(
                modifier = Modifier.fillMaxSize().selectableGroup(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                indices.forEachIndexed { position, tabIndex ->
                    val selected = position == selectedPosition
                    // Remembered per item so press state survives recomposition; the same source
                    // is passed to selectable, so pressed tracks touches on this item.
                    val interactionSource = remember { MutableInteractionSource() }
                    val pressed by interactionSource.collectIsPressedAsState()
                    // Shrinks the icon to 92% while pressed; with reduceMotion the target stays 1f
                    // and it snaps.
                    val scale by animateFloatAsState(
                        targetValue = if (pressed && !reduceMotion) 0.92f else 1f,
                        animationSpec = if (reduceMotion) {
                            androidx.compose.animation.core.snap()
                        } else {
                            tween(140)
                        },
                        label = "glassTabPress"
                    )
                    val content = if (selected) selectedColor else unselectedColor
                    // indication = null removes the default press effect, so the press feedback
                    // comes only from the background tint and the icon scale.
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight()
                            .clip(CircleShape)
                            .selectable(
                                selected = selected,
                                interactionSource = interactionSource,
                                indication = null,
                                role = Role.Tab,
                                onClick = { onSelect(tabIndex) }
                            )
                            .background(
                                if (pressed) glass.copy(alpha = 0.15f)
                                else Color.Transparent
                            ),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The icon has no content description because the Text below supplies the
                        // tab's label.
                        Icon(
                            painter = painterResource(icons[tabIndex]),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp).graphicsLayer {
                                // Scaling in the graphics layer changes only drawing, so the
                                // Column's layout does not shift while the icon is pressed.
                                scaleX = scale
                                scaleY = scale
                            },
                            tint = content
                        )
                        // Label taken from tabs by tab index and kept to one line so every item
                        // keeps the same height.
                        Text(
                            tabs[tabIndex],
                            color = content,
                            fontSize = 12.sp,
                            lineHeight = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
