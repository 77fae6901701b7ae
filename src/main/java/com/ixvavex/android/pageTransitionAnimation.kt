/*
 * Moves the lyrics-page transition toward 1 when the lyrics page is shown and toward 0 otherwise,
 * leaving it alone while a drag is in progress.
 */
package com.ixvavex.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

internal suspend fun pageTransitionAnimation(
    pageTransition: Animatable<Float, AnimationVector1D>,
    draggingPage: MutableState<Boolean>,
    gestureProgress: MutableState<Float?>,
    showLyricsPage: MutableState<Boolean>,
    reduceMotion: MutableState<Boolean>,
) {
    if (draggingPage.value) return
    // It first jumps to where a released gesture stopped and then clears that value, so the value
    // is not reused.
    gestureProgress.value?.let { pageTransition.snapTo(it) }
    gestureProgress.value = null
    val target = if (showLyricsPage.value) 1f else 0f
    // Reduced motion snaps immediately instead of running the 240 ms tween.
    if (reduceMotion.value) pageTransition.snapTo(target)
    else pageTransition.animateTo(target, tween(240))
}
