/*
 * One search result row, optionally carrying a group, local or remote track, and grouping key.
 */
package com.ixvavex.android

internal data class SearchHit(
    val title: String,
    val kind: Int,
    val subtitle: String,
    val group: GroupSummary?,
    val local: LocalTrack? = null,
    val remote: RemoteTrack? = null,
    /** Defaults to the title. */
    val groupKey: String = title,
)
