/*
 * Function object that, when invoked, calls playHome with the candidate list, the fixed title
 * 随便听听, the chosen id, the play callback and the player-visibility state.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState

internal class PlayHomeAction(
    private val playableHomeCandidates: List<String>,
    private val id: String,
    private val playPlaylist: (String, LocalPlaylist) -> Unit,
    private val showPlayer: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        playHome(
            playlist = playableHomeCandidates,
            title = "随便听听",
            id = id,
            playPlaylist = playPlaylist,
            showPlayer = showPlayer
        )
    }
}
