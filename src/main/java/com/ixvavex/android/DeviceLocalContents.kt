/*
 * Holds one directory listing: its subfolders and the keys of its files.
 */
package com.ixvavex.android

data class DeviceLocalContents(
    val folders: List<DeviceLocalFolder>,
    val fileKeys: Set<String>,
)
