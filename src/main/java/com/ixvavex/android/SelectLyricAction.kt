/*
 * Click handler that stores a chosen online lyric's id as the selected lyric.
 */
package com.ixvavex.android

internal class SelectLyricClick(
    private val candidate: OnlineLyric,
    private val selectedLyric: androidx.compose.runtime.MutableLongState,
) : () -> Unit {
    override fun invoke() {
        selectedLyric.value = candidate.id
    }
}
