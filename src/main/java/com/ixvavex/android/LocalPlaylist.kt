package com.ixvavex.android

/** A named list of track ids. */
data class LocalPlaylist(val id: String, val name: String, val trackIds: List<String>)
