/*
 * Holds the observable Compose state for an SMB share form and browser: connection fields seeded
 * from a saved profile, the current listing with its back history, and download progress.
 * profile() and select() convert between these fields and SavedSmb.
 */
package com.ixvavex.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SmbUiState(saved: SavedSmb?, known: List<SavedSmb>) {
    val profiles = mutableStateListOf<SavedSmb>().apply { addAll(known) }
    var host by mutableStateOf(saved?.host.orEmpty())
    /**
     * Port is kept as text for editing; with no saved profile it starts as "445".
     */
    var port by mutableStateOf((saved?.port ?: 445).toString())
    var share by mutableStateOf(saved?.share.orEmpty())
    var root by mutableStateOf(saved?.root.orEmpty())
    var domain by mutableStateOf(saved?.domain.orEmpty())
    var user by mutableStateOf(saved?.user.orEmpty())
    var password by mutableStateOf(saved?.password.orEmpty())
    var current by mutableStateOf("")
    var entries by mutableStateOf(emptyList<SmbEntry>())
    var status by mutableStateOf("")
    val history = mutableStateListOf<Pair<String, List<SmbEntry>>>()
    var downloading by mutableStateOf(false)
    var downloadedBytes by mutableLongStateOf(0L)
    var totalBytes by mutableLongStateOf(-1L)
    /**
     * Trims host, share and domain, strips slashes from both ends of root ("/music/" becomes
     * "music"), and keeps user and password as typed; port.toInt() throws NumberFormatException on
     * non-integer text.
     */
    fun profile() = SavedSmb(host.trim(), port.toInt(), share.trim(), root.trim('/'), domain.trim(), user, password)
    /**
     * Besides copying every field, clears the path, listing and history left over from the
     * previous share.
     */
    fun select(profile: SavedSmb) {
        host = profile.host; port = profile.port.toString(); share = profile.share; root = profile.root
        domain = profile.domain; user = profile.user; password = profile.password
        current = ""; entries = emptyList(); history.clear(); status = "已选择共享"
    }
}
