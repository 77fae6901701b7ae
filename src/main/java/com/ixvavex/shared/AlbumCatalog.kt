/*
 * Folds a flat track list into album groups. Copies that point at an original are hidden when the
 * original is present. Other tracks are keyed by normalized album, a resolved artist and, only
 * when those are unclear, their folder. Artist lists per album folder are built first, so each
 * track's artist can be resolved against its neighbours.
 */
package com.ixvavex.shared

object AlbumCatalog {

    fun groups(tracks: List<AlbumCatalogTrack>): List<AlbumCatalogGroup> {
        val trackIDs = tracks.mapTo(mutableSetOf()) { it.id }
        // Keyed by original id, holding every copy of that original in input order.
        val duplicatesByOriginal = tracks
            .filter { !it.originalId.isNullOrBlank() }
            .groupBy { it.originalId.orEmpty() }
        // This map stays keyed by original id, so the lookups by a track's own id below find the
        // preferred copy of that track, or null when no copy is marked.
        val preferredByTrack = duplicatesByOriginal
            .mapValues { (_, copies) -> copies.firstOrNull(AlbumCatalogTrack::preferredCopy) }
        val seenOriginals = mutableSetOf<String>()
        // Copies whose original is present are hidden; of the others only the first copy per original stays.
        val visible = tracks.filter { track ->
            val originalId = track.originalId
            if (originalId.isNullOrBlank()) {
                true
            } else {
                originalId !in trackIDs && seenOriginals.add(originalId)
            }
        }
        // Tracks without a usable directory join no folder and are resolved from their own tags
        // alone.
        val physicalGroups = visible
            .filter { directory(it) != null }
            .groupBy { Pair(normalize(it.album), directory(it)) }
        val physicalArtists = physicalGroups.mapValues { (_, groupTracks) ->
            val albumArtists = groupTracks
                .mapNotNull { clean(it.albumArtist) }
                .distinctBy { normalize(it) }
            val artists = groupTracks
                .mapNotNull { clean(it.artist) }
                .distinctBy { normalize(it) }
            albumArtists to artists
        }

        val members = LinkedHashMap<Triple<String, String, String>, MutableList<AlbumCatalogTrack>>()
        visible.forEach { track ->
            val albumKey = normalize(track.album)
            val directory = directory(track)
            val physical = physicalArtists[Pair(albumKey, directory)] ?: Pair(emptyList(), emptyList())
            val physicalAlbumArtists = physical.first
            val physicalArtists = physical.second
            val trackArtist = clean(track.artist)
            val trackAlbumArtist = clean(track.albumArtist)
            // Example: a folder with artists A and B and no album artist yields null, so the
            // folder enters the key and the compilation stays one group.
            val artist = trackAlbumArtist
                ?: physicalAlbumArtists.singleOrNull()
                ?: physicalAlbumArtists.firstOrNull { normalize(it) == normalize(trackArtist) }
                ?: if (physicalAlbumArtists.isNotEmpty() || physicalArtists.size > 1) {
                    null
                } else {
                    trackArtist
                }
            // The directory only separates groups that lack an album title or an artist.
            val identity = if (albumKey.isNotEmpty() && artist != null || directory == null) {
                ""
            } else {
                directory
            }
            // A blank album falls back to the normalized fallback title, and a null artist becomes
            // an empty string.
            val key = Triple(albumKey.ifEmpty { normalize(track.fallbackAlbum) }, normalize(artist), identity)
            members.getOrPut(key) { mutableListOf() }.add(track)
        }

        // Missing disc or track numbers are borrowed from the preferred copy; the disc defaults to
        // 1 and unnumbered tracks sort last.
        return members.map { (key, groupTracks) ->
            val sorted = groupTracks.sortedWith(
                compareBy(
                    { it.disc.takeIf { disc -> disc > 0 } ?: preferredByTrack[it.id]?.disc?.takeIf { disc -> disc > 0 } ?: 1 },
                    { it.number.takeIf { number -> number > 0 } ?: preferredByTrack[it.id]?.number?.takeIf { number -> number > 0 } ?: Int.MAX_VALUE },
                    { normalize(it.title) },
                    { it.id },
                ),
            )
            val first = sorted.first()
            val title = clean(first.album) ?: first.fallbackAlbum
            val artist = sorted.firstNotNullOfOrNull { clean(it.albumArtist) }
                ?: if (key.second.isEmpty()) null else sorted.firstNotNullOfOrNull { clean(it.artist) }
            // Adds every copy of the track's original, or of the track itself when it is an
            // original; ids shown in the group are dropped below.
            val aliases = sorted
                .flatMap { track ->
                    listOf(track) + duplicatesByOriginal[track.originalId?.takeUnless(String::isBlank) ?: track.id].orEmpty()
                }
                .distinctBy(AlbumCatalogTrack::id)
            // Swaps each track for its preferred copy when one is marked.
            val visibleTrackIDs = sorted.map { preferredByTrack[it.id]?.id ?: it.id }
            val visibleIDs = visibleTrackIDs.toSet()
            AlbumCatalogGroup(
                key = "$title\u001F${key.second}\u001F${key.third}",
                title = title,
                artist = artist,
                trackIds = visibleTrackIDs,
                aliases = aliases.filterNot { it.id in visibleIDs },
            )
        }
    }

    /**
     * Example: "3/12" gives 3; null, unparsable or non-positive values give 0.
     */
    fun number(value: String?): Int =
        value
            ?.substringBefore('/')
            ?.trim()
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?: 0

    /**
     * Collapses whitespace runs to one space and returns null when nothing is left.
     */
    private fun clean(value: String?): String? =
        value?.trim()?.replace(spaces, " ")?.takeIf(String::isNotEmpty)

    private fun normalize(value: String?): String =
        clean(value).orEmpty().lowercase()

    /**
     * Example: "/music/Album/CD 02/" becomes "/music/Album", so the disc folders of one album
     * share a directory; a path of only slashes gives null.
     */
    private fun directory(track: AlbumCatalogTrack): String? {
        val trimmed = track.directory?.trimEnd('/')?.takeIf(String::isNotEmpty) ?: return null
        val leaf = trimmed.substringAfterLast('/')
        return if (discDirectory.matches(leaf)) {
            trimmed.substringBeforeLast('/', missingDelimiterValue = trimmed)
        } else {
            trimmed
        }
    }

    private val spaces = Regex("\\s+")
    /**
     * The regex must match the whole folder name: a disc word, optional separators and a positive
     * number.
     */
    private val discDirectory =
        Regex("(?i)(?:cd|disc|disk|碟|盘)[ _.-]*0*[1-9][0-9]*")
}
