/*
 * Holds a saved WebDAV server's URL, login and optional connection IP.
 */
package com.ixvavex.android

data class SavedWebDav(
    val url: String,
    val user: String,
    val password: String,
    val connectionIp: String = "",
)
