/*
 * Holds one offline download's phase, progress and error, together with callbacks to pause, resume
 * or discard it.
 */
package com.ixvavex.android

data class OfflineDownload(
    val id: String,
    val title: String,
    val phase: OfflinePhase,
    val fraction: Float?,
    val pause: () -> Unit,
    val resume: () -> Unit,
    val discard: () -> Unit,
    val error: String? = null
)
