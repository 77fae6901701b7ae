package com.ixvavex.android

internal class SearchedCoverSaver(
    private val saveSearchedCover: suspend (String, ByteArray) -> Unit,
    private val id: String
) {
    /**
     * invoke lacks operator, so call saver.invoke(bytes), not saver(bytes).
     */
    suspend fun invoke(bytes: ByteArray) = saveSearchedCover(id, bytes)
}
