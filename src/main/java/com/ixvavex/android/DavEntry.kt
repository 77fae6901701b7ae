/*
 * One listing entry: name, URL, directory flag, optional size and version.
 */
package com.ixvavex.android

data class DavEntry(
    val name: String,
    val url: String,
    val directory: Boolean,
    val size: Long? = null,
    val version: String? = null
)
