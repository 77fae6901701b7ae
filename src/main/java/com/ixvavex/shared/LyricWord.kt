/*
 * One timed word: its start in milliseconds and the text shown.
 */
package com.ixvavex.shared

data class LyricWord(val timeMs: Long, val text: String)
