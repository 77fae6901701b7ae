/*
 * Plays the recent id list as a playlist with id home-recent, titled by the current home section,
 * starting at id.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableIntState

internal class HomeRecentPlaylistAction(
    private val playPlaylist: (String, LocalPlaylist) -> Unit,
    private val id: String,
    private val recent: List<String>,
    private val homeSection: MutableIntState
) : () -> Unit {
    override fun invoke() {
        playPlaylist(
            id,
            LocalPlaylist(
                "home-recent",
                listOf("最近添加", "最常播放", "最近播放")[homeSection.intValue.coerceIn(0, 2)],
                recent
            )
        )
    }
}
