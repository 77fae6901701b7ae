/*
 * Imports every granted folder root through the activity and turns the counts into a user-facing
 * message, or null when new audio was imported.
 */
package com.ixvavex.android

import android.net.Uri
import java.util.concurrent.CancellationException

internal class ScanLocalFolderMessage(
    private val roots: List<Uri>,
    private val activity: MainActivity,
    private val rememberPermission: Boolean,
    private val folder: String,
) {
    suspend fun run(): String? {
        var unreadableCount = 0
        var readableCount = 0
        var importedCount = 0
        roots.forEach { root ->
            try {
                // Only a non-null result marks a root readable; a null result counts as neither
                // readable nor unreadable.
                activity.importDirectory(root, persist = rememberPermission, folder = folder)?.let { added ->
                    readableCount++
                    importedCount += added
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being counted as an
                // unreadable folder.
                throw error
            } catch (_: Exception) {
                unreadableCount++
            }
        }
        // Order matters: one unreadable root wins even if others imported tracks.
        return when {
            unreadableCount > 0 -> "$unreadableCount 个目录无法读取，请重新授权目录后重试"
            readableCount == 0 -> "目录授权已失效，请重新选择本地目录"
            importedCount == 0 -> "此目录没有新增或更新的音频"
            else -> null
        }
    }
}
