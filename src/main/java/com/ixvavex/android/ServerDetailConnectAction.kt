/*
 * Holds the screen state and services that read needs for one entry, so a row can keep a single
 * no-argument callback. Each call passes every held value on to read, together with the entry's id
 * and name and two fixed flags.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields and the parents list are the screen's own objects, not copies, so any
 * change read makes through them is seen by every composable that reads those same states.
 */
internal class ServerDetailConnectAction(
    private val entry: ServerDetailEntry,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val operation: MutableState<ServerOperation?>,
    private val draft: MutableState<ServerDetailDraft?>,
    private val stored: MutableState<ServerDetailCredentials?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val tested: MutableState<ServerDetailCredentials?>,
    private val onConnectionStatus: (String) -> Unit,
    private val parents: SnapshotStateList<FolderLevel>,
    private val list: suspend (List<String>, String) -> List<ServerDetailEntry>,
    private val directoryVerified: MutableState<Boolean>,
    private val directory: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        read(keyboard, focus, scope, operation, draft, stored, error, loading, tested, onConnectionStatus, parents, list, directoryVerified, directory, entry.id, entry.name, false, true)
    }
}
