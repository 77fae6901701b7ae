/*
 * Deletes a remote or local music source: playback stops if the current item is affected, the file
 * is removed on the IO dispatcher, then deleted ids are cleared from recents, favorites and
 * playlists.
 */
package com.ixvavex.android

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.runDeleteMusic(
    affected: List<RemoteTrack>,
    localCopies: List<LocalTrack>,
    remote: RemoteTrack?,
    path: String?,
    local: LocalTrack?,
    target: MusicDeletion,
) {
    try {
        // A refused delete leaves playback as it was.
        if (remote != null && path != null) check(remote.source == activeNas) { "请先启用此服务器" }
        val affectedIds = affected.mapTo(mutableSetOf()) { it.id }
        // Stop playback of anything that is about to be deleted.
        when {
            // Remote ids are matched against the playing resource and the queue's current id; an
            // affected local copy is only paused.
            playingRemoteResource?.id in affectedIds || queueCurrentId in affectedIds -> {
                controller?.run {
                    pause()
                    // Removal happens only when the index lies in 0 until mediaItemCount, so
                    // nothing is removed from an empty queue.
                    currentMediaItemIndex.let { i -> if (i in 0 until mediaItemCount) removeMediaItem(i) }
                }
                syncQueue()
            }
            localCopies.any { it.id == queueCurrentId } -> controller?.pause()
        }
        when {
            remote != null && path != null -> {
                // The source goes first, so app state is cleared only after the remote delete
                // succeeds; a throw skips to the failure toast.
                withContext(Dispatchers.IO) { deleteRemoteSource(remote, path, target) }
                val ids = affected.mapTo(mutableSetOf()) { it.id }
                affected.forEach { removeRemoteTrack(it) }
                recentIds.removeAll(ids)
                saveRecent()
                remoteFavorites.removeAll(ids)
                getSharedPreferences("remoteFavorites", Context.MODE_PRIVATE).edit().putStringSet("ids", remoteFavorites.toSet()).apply()
                ids.forEach(playlistStore::removeTrack)
                playlists.clear(); playlists.addAll(playlistStore.all())
                withContext(Dispatchers.IO) { forgetRemoteTracks(ids, remote) }
            }
            local != null -> {
                // Without a path only the local copies are removed; with one, the original is
                // verified and deleted first.
                val deleted = if (path == null) localCopies else withContext(Dispatchers.IO) {
                    verifyAndDeleteLocalOriginal(local, path, target, localCopies)
                }
                // Each copy that delete() reports as failed is counted and turns into an error.
                val failed = deleted.count { !delete(it) }
                if (failed != 0) error("$failed 首本机副本未清理，请重试")
            }
            else -> error("没有可删除的文件")
        }
        Toast.makeText(this, if (target.directory) "文件夹已删除" else "歌曲文件已删除", Toast.LENGTH_SHORT).show()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Toast.makeText(this, "删除未完成：${error.localizedMessage ?: "未知错误"}", Toast.LENGTH_LONG).show()
    } finally {
        setDeletingMusic(false)
    }
}
