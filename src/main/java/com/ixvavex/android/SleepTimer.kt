/*
 * Persists one optional sleep deadline in the "sleep" preferences, where a missing or negative
 * value means no timer.
 */
package com.ixvavex.android

import android.content.Context

// A sleep timer: playback pauses at this SystemClock.uptimeMillis() deadline.
data class SleepTimer(val uptimeDeadline: Long)

/**
 * The -1 default and takeIf turn an absent key into null.
 */
fun loadSleepTimer(context: Context): SleepTimer? =
    context.getSharedPreferences("sleep", Context.MODE_PRIVATE).getLong("uptimeDeadline", -1L).takeIf { it >= 0 }?.let(::SleepTimer)

fun saveSleepTimer(context: Context, timer: SleepTimer?) {
    val editor = context.getSharedPreferences("sleep", Context.MODE_PRIVATE).edit()
    if (timer == null) editor.remove("uptimeDeadline") else editor.putLong("uptimeDeadline", timer.uptimeDeadline)
    // commit writes synchronously, and a false result throws IllegalStateException.
    check(editor.commit()) { "无法保存睡眠定时" }
}
