/*
 * Makes a click callback that marks one loaded candidate and its bytes as selected.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

internal fun coverSelectAction(
    result: Pair<OnlineArtwork.Candidate, ByteArray>,
    selected: MutableState<Pair<OnlineArtwork.Candidate, ByteArray>?>,
): () -> Unit = { selected.value = result }
