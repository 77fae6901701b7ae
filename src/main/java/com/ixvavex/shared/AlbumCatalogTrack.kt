/*
 * Grouping input for a track: tags, folder, disc and track numbers, and an optional link to an
 * original.
 */
package com.ixvavex.shared

class AlbumCatalogTrack(
    val id: String,
    val title: String,
    val album: String?,
    val fallbackAlbum: String,
    val artist: String?,
    val albumArtist: String?,
    val directory: String?,
    val disc: Int,
    val number: Int,
    val originalId: String?,
    val preferredCopy: Boolean,
)
