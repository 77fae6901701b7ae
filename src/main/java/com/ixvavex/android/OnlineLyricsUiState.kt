/*
 * Holds the online-lyrics screen's state; most fields are Compose snapshot state, so writing them
 * recomposes whatever reads them.
 */
package com.ixvavex.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

// 集中保存在线歌词界面的临时可见状态。
internal class OnlineLyricsUiState {
    var target by mutableStateOf<LocalTrack?>(null)
    var undoTargetId by mutableStateOf<String?>(null)
    /**
     * A plain field rather than snapshot state, so changing it never triggers recomposition; the
     * same holds for playbackTargetId.
     */
    var request = 0
    var remoteTarget by mutableStateOf<RemoteTrack?>(null)
    var loading by mutableStateOf(false)
    var status by mutableStateOf("")
    var playbackTargetId: String? = null
    val candidates: SnapshotStateList<OnlineLyric> = mutableStateListOf<OnlineLyric>()
}
