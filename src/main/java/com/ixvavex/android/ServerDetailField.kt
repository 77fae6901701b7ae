/*
 * Holds a labelled field value, optional secret and advanced flags, and a Compose keyboard type
 * that defaults to Text.
 */
package com.ixvavex.android

import androidx.compose.ui.text.input.KeyboardType

internal data class ServerDetailField(
    val label: String,
    val value: String,
    val secret: Boolean = false,
    val advanced: Boolean = false,
    val keyboard: KeyboardType = KeyboardType.Text,
)
