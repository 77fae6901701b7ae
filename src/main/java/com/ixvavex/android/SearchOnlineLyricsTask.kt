/*
 * Runs an online lyrics search on the IO dispatcher and writes the results into the activity's
 * onlineLyrics state, but only while this task's request number still matches the current one, so
 * an older search cannot overwrite a newer one.
 */
package com.ixvavex.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SearchOnlineLyricsTask(
    private val request: Int,
    private val activity: MainActivity,
    private val playingDuration: Long?,
    private val track: LocalTrack?,
    private val remote: RemoteTrack?,
    private val title: String,
    private val artist: String?,
) {
    suspend fun run() {
        try {
            val candidates =
                withContext(Dispatchers.IO) {
                    // Duration comes from the playing duration first, then cached local info, then
                    // cached remote info; milliseconds become seconds, e.g. 215000 gives 215.0.
                    val metadataDuration =
                        playingDuration
                            ?: track?.let { cachedLocalInfo(activity, it).durationMs }
                            ?: remote?.let { cachedRemoteInfo(activity, it)?.durationMs }
                    lrcLibClient(activity).search(
                        title = title,
                        artist = artist ?: track?.artist ?: remote?.artist,
                        album = if (artist == null) track?.album ?: remote?.album else null,
                        duration = metadataDuration?.let { it / 1_000.0 },
                    )
                }
            if (request != activity.onlineLyrics.request) {
                return
            }
            activity.onlineLyrics.candidates.addAll(candidates)
            activity.onlineLyrics.status =
                if (candidates.isEmpty()) {
                    "未找到同步歌词"
                } else {
                    "选择匹配的歌词"
                }
        } catch (error: Exception) {
            if (request == activity.onlineLyrics.request) {
                activity.onlineLyrics.status = "搜索失败：${error.localizedMessage ?: "未知错误"}"
            }
        } finally {
            // The loading flag is cleared only for the current request, so a stale task cannot end
            // a newer search's loading state.
            if (request == activity.onlineLyrics.request) {
                activity.onlineLyrics.loading = false
            }
        }
    }
}
