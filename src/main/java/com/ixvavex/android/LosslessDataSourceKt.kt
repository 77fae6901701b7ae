/*
 * Lowercase audio extensions, including every one LosslessDataSource maps to a native type.
 */
@file:JvmName("LosslessDataSourceKt")

package com.ixvavex.android

val supportedAudioExtensions = setOf(
    "wav", "flac", "m4a", "mp3", "aac", "alac",
    "aiff", "aif", "aifc", "ape", "wv", "dsf", "dff", "iso", "dop"
)
