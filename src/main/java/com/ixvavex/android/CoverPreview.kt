/*
 * Fetches preview bytes for a search candidate through OnlineArtwork, or null.
 */
package com.ixvavex.android

internal suspend fun loadCoverPreview(candidate: OnlineArtwork.Candidate): ByteArray? =
    OnlineArtwork.preview(candidate)
