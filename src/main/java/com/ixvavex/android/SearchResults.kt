package com.ixvavex.android

/** Hits grouped into sections; best() never picks from sections[0]. */
internal data class SearchResults(val query: String, val sections: List<List<SearchHit>>) {
    /** An exact title match from sections 3, 2, then 1; otherwise the first hit after sections[0]. */
    fun best(): SearchHit? {
        // sections needs at least four entries, or this throws IndexOutOfBoundsException.
        for (kind in intArrayOf(3, 2, 1)) {
            val hit = sections[kind]
                .firstOrNull { it.title.equals(query, ignoreCase = true) }
            if (hit != null) return hit
        }
        // Returns null when every section after sections[0] is empty.
        return sections.drop(1).firstNotNullOfOrNull { it.firstOrNull() }
    }
}
