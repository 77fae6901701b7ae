/*
 * Runs an online artwork search with the current submitted query text.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

internal suspend fun searchCandidates(submission: MutableState<String>): List<OnlineArtwork.Candidate> =
    OnlineArtwork.search(submission.value)
