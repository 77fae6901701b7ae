/*
 * Keeps up to 12 distinct candidates in Compose state, filled once by initialize, reshuffled by
 * refresh, and filtered in order by playableIds.
 */
package com.ixvavex.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds a shuffled selection of home candidates, computed on the first
 * initialization and replaced only by an explicit refresh.
 */
class HomeCandidateSession {
    var candidates by mutableStateOf<List<HomeCandidate>>(emptyList())
        private set
    private var initialized = false

    fun initialize(catalog: () -> List<HomeCandidate>) {
        // Later calls return without invoking the catalog lambda.
        if (initialized) return
        refresh(catalog())
    }

    fun refresh(catalog: List<HomeCandidate>) {
        val unique =
            catalog.distinctBy(HomeCandidate::id)
                .shuffled()
                .take(12)
        // If the shuffle repeats the current order, rotate by one so a refresh visibly changes:
        // [a,b,c] becomes [b,c,a].
        candidates = if (unique.size > 1 && unique.map { it.id } == candidates.map { it.id }) {
            unique.drop(1) + unique.first()
        } else {
            unique
        }
        initialized = true
    }

    fun playableIds(availableIds: Set<String>): List<String> =
        candidates.map(HomeCandidate::id).filter(availableIds::contains)
}
