/*
 * Describes a file or directory to delete, optionally linked to a local or remote track.
 */
package com.ixvavex.android

data class MusicDeletion(
    val name: String,
    val displayPath: String,
    val directory: Boolean,
    val local: LocalTrack? = null,
    val remote: RemoteTrack? = null,
    val originalPath: String? = null
)
