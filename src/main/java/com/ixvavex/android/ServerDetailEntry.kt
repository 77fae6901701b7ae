/*
 * Holds a server item's id, name, folder flag and optional stream or download callbacks.
 */
package com.ixvavex.android

internal data class ServerDetailEntry(
    val id: String,
    val name: String,
    val folder: Boolean,
    val stream: (() -> Unit)? = null,
    val download: (() -> Unit)? = null,
)
