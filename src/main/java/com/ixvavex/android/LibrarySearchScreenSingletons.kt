/*
 * Gives the library search screen its load-more label and thin wrappers that pass search, artwork
 * and duration requests on to other helpers.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas of the library search screen. */
object LibrarySearchScreenSingletons {
    internal val loadMoreButtonText: @Composable RowScope.() -> Unit = { 
        Text("加载更多")
    }
}

// The label of the "加载更多" button.
@Composable
internal fun RowScope.LoadMoreLabel() = LibrarySearchScreenSingletons.loadMoreButtonText(this)

/**
 * Builds a new SearchResultsBuilder on each call and returns whatever its build yields.
 */
internal fun searchLibrary(local: List<LocalTrack>, remote: List<RemoteTrack>, term: String, albums: Map<String, GroupSummary>, artists: Map<String, GroupSummary>) =
    SearchResultsBuilder(local, remote, term, albums, artists).build()

/**
 * Suspends, so it must be called from a coroutine.
 */
internal suspend fun loadSearchArtwork(context: android.content.Context, hit: SearchHit) = searchHitArtwork(context, hit)

/**
 * Takes the hit before the context, the reverse of loadSearchArtwork.
 */
internal suspend fun loadSearchDuration(hit: SearchHit, context: android.content.Context) = searchHitDuration(hit, context)
