/*
 * Filters local and remote tracks, plus album and artist summaries, against one search term and
 * packs the hits into four result sections. Track hits keep list order with local before remote.
 * Group hits are matched case-insensitively and sorted by their map key.
 */
package com.ixvavex.android

internal class SearchResultsBuilder(
    private val local: List<LocalTrack>,
    private val remote: List<RemoteTrack>,
    private val term: String,
    private val albums: Map<String, GroupSummary>,
    private val artists: Map<String, GroupSummary>,
) {
    fun build(): SearchResults {
        val localHits = local
            .asSequence()
            .filter { matchesSearch(term, it.title, it.artist, it.album) }
            .map { localTrack -> songHit(localTrack.title, localTrack.artist, localTrack.album, localTrack, null) }
            .toList()
        // Remote tracks can also match on their path, which local tracks cannot.
        val remoteHits = remote
            .asSequence()
            .filter { matchesSearch(term, it.title, it.artist, it.album, it.path) }
            .map { remoteTrack -> songHit(remoteTrack.title, remoteTrack.artist, remoteTrack.album, null, remoteTrack) }
            .toList()
        val songHits = localHits + remoteHits
        // Sections come in a fixed order: an empty first list, then songs, albums (kind 2) and
        // artists (kind 3).
        return SearchResults(
            query = term,
            sections = listOf(
                emptyList(),
                songHits,
                groupHits(term, albums, 2),
                groupHits(term, artists, 3),
            ),
        )
    }

    // kind 2 lists albums, kind 3 lists artists
    private fun groupHits(
        query: String,
        groups: Map<String, GroupSummary>,
        kind: Int,
    ) = groups
        .asSequence()
        .filter { (name, _) -> (if (kind == 2) albumTitle(name) else name).contains(query, ignoreCase = true) }
        .sortedBy { it.key }
        .map { (name, summary) ->
            val title = if (kind == 2) albumTitle(name) else name
            // Artists get the fixed singer label. Albums show the artist of the summary's local
            // track, else of its remote track, else the album label.
            val type = when {
                kind == 3 -> "歌手"
                else -> summary.local?.artist ?: summary.remote?.artist ?: "专辑"
            }
            // groupKey keeps the raw map key, while for albums title is the albumTitle form. An
            // artist with count 12 gets the subtitle "歌手 · 12 首歌曲".
            SearchHit(
                title = title,
                kind = kind,
                subtitle = "$type · ${summary.count} 首歌曲",
                group = summary,
                groupKey = name,
            )
        }
        .toList()

    /**
     * A null artist becomes the unknown-artist label and a null album is dropped, so the subtitle
     * reads "Artist · Album" or just "Artist". group wraps only this one track.
     */
    private fun songHit(
        title: String,
        artist: String?,
        album: String?,
        localTrack: LocalTrack?,
        remoteTrack: RemoteTrack?,
    ) = SearchHit(
        title = title,
        kind = 1,
        subtitle = listOfNotNull(artist ?: "未知艺术家", album).joinToString(" · "),
        group = GroupSummary(local = localTrack, remote = remoteTrack),
        local = localTrack,
        remote = remoteTrack,
    )
}
