/*
 * Binds an id so callers pass only the image bytes to saveSearchedCover.
 */
package com.ixvavex.android

internal class SearchedCoverSaver(
    private val saveSearchedCover: suspend (String, ByteArray) -> Unit,
    private val id: String
) {
    /**
     * Called as saver(bytes).
     */
    suspend operator fun invoke(bytes: ByteArray) = saveSearchedCover(id, bytes)
}
