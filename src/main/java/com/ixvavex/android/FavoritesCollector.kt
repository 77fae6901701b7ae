/*
 * Mirrors each emitted favorites set into the activity's favorites collection.
 */
package com.ixvavex.android

import kotlinx.coroutines.flow.FlowCollector

class FavoritesCollector(
    private val activity: MainActivity,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // Set comparison ignores order and duplicates, so equal contents skip the
        // clear-and-refill.
        if (value != activity.favorites.toSet()) {
            activity.favorites.clear()
            activity.favorites.addAll(value)
        }
    }
}
