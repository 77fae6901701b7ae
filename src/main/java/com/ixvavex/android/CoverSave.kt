/*
 * Writes the chosen cover and closes the dialog on success; on failure its message goes to status,
 * and saving is cleared either way.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveCover(
    save: suspend (ByteArray) -> Unit,
    cover: ByteArray,
    close: () -> Unit,
    status: MutableState<String?>,
    saving: MutableState<Boolean>,
) = try {
    save(cover)
    close()
} catch (error: CancellationException) {
    // Rethrown so coroutine cancellation propagates instead of showing as an error.
    throw error
} catch (error: Exception) {
    status.value = error.localizedMessage ?: "封面写入失败"
} finally {
    saving.value = false
}
