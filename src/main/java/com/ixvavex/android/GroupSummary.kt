/*
 * Mutable holder for one group's summary: count, representative tracks and newest added-at time
 * come from the constructor, while album, member lists and keys are assigned later.
 */
package com.ixvavex.android

import com.ixvavex.shared.AlbumCatalogGroup

class GroupSummary(
    var count: Int = 0,
    var local: LocalTrack? = null,
    var remote: RemoteTrack? = null,
    var latestAddedAt: Long = 0
) {
    var album: AlbumCatalogGroup? = null
    var localMembers: List<LocalTrack>? = null
    var remoteMembers: List<RemoteTrack>? = null
    var localFolderMembers: List<LocalTrack>? = null
    var remoteFolderMembers: List<RemoteTrack>? = null
    /**
     * Stays '#' until a letter is assigned.
     */
    var indexLetter = '#'
    var legacyAlbumKeys: Set<String> = emptySet()
}
