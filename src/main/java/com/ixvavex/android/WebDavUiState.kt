/*
 * Holds Compose-observable state for browsing a WebDAV server. The connection fields are seeded
 * from a saved profile, or left empty when there is none. The state also covers the listed
 * directory with its entries, a history of earlier directories paired with their entries, and
 * download progress, where totalBytes starts at -1.
 */
package com.ixvavex.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class WebDavUiState(saved: SavedWebDav?, known: List<SavedWebDav> = emptyList()) {
    val profiles = mutableStateListOf<SavedWebDav>().apply { addAll(known) }
    var url by mutableStateOf(saved?.url ?: ""); var user by mutableStateOf(saved?.user ?: ""); var password by mutableStateOf(saved?.password ?: "")
    var current by mutableStateOf(""); var entries by mutableStateOf(listOf<DavEntry>()); var status by mutableStateOf("")
    val history = mutableStateListOf<Pair<String, List<DavEntry>>>()
    var downloading by mutableStateOf(false); var downloadedBytes by mutableLongStateOf(0L); var totalBytes by mutableLongStateOf(-1L)
}
