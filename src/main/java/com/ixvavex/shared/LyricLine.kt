/*
 * One lyric line: start in milliseconds, its text, and optional word timings.
 */
package com.ixvavex.shared

data class LyricLine(val timeMs: Long, val text: String, val words: List<LyricWord> = emptyList())
