/*
 * One album group: key, title, optional artist, track ids and hidden copies.
 */
package com.ixvavex.shared

class AlbumCatalogGroup(
    val key: String,
    val title: String,
    val artist: String?,
    val trackIds: List<String>,
    val aliases: List<AlbumCatalogTrack>,
)
