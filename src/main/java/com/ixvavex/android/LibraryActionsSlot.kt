package com.ixvavex.android

import androidx.compose.runtime.Composable

/**
 * Renders caller-supplied actions for a track pair, passing dismiss through unchanged.
 */
@Composable
fun LibraryActionsSlot(
    libraryActions: @Composable ((LocalTrack?, RemoteTrack?, () -> Unit) -> Unit),
    local: LocalTrack?,
    remote: RemoteTrack?,
    dismiss: () -> Unit
) {
    libraryActions(local, remote, dismiss)
}
