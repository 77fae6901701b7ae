/*
 * Display strings for one source's audio details. sourceAudioFields fills any missing field with
 * "未知".
 */
package com.ixvavex.shared

data class SourceAudioFields(
    val codec: String,
    val sampleRate: String,
    val bitDepth: String,
    val channels: String,
    val bitrate: String,
)
