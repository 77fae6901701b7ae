/*
 * Builds the stream and download entries of a row's dropdown menu. Each click first passes false
 * to setMenu on the shared menu state and then runs the entry's callback. Stream is enabled only
 * while not loading and a stream callback exists; download also needs busy to be false.
 */
package com.ixvavex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * ServerDetailMenuItems wraps activeLoading in a new state on each call, so loading holds that
 * call's value rather than a state the screen updates later.
 */
private class ServerMenuItems(
    private val entry: ServerDetailEntry,
    private val busy: Boolean,
    private val loading: MutableState<Boolean>,
    private val menu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        DropdownMenuItem(text = streamMenuText, onClick = {
            setMenu(menu, false)
            entry.stream?.invoke()
        }, enabled = !isLoading(loading) && entry.stream != null)
        DropdownMenuItem(text = downloadMenuText, onClick = {
            setMenu(menu, false)
            entry.download?.invoke()
        }, enabled = !busy && !isLoading(loading) && entry.download != null)
    }
}

// The ⋮ menu of a file row on the server detail screen.
@Composable
internal fun ColumnScope.ServerDetailMenuItems(item: ServerDetailEntry, busy: Boolean, activeLoading: Boolean, menuOpen: MutableState<Boolean>) =
    ServerMenuItems(item, busy, mutableStateOf(activeLoading), menuOpen)(this)
