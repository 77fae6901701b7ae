package com.ixvavex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// The menu item that asks how to delete a folder: the page shows its choices for sourceDeletion.
@Composable
internal fun ColumnScope.FolderDeletionAction(
    deletionBusy: Boolean,
    allLocalSnapshot: State<List<LocalTrack>>,
    sourceDeletion: MutableState<MusicDeletion?>,
    group: String,
    summary: GroupSummary?,
    close: () -> Unit,
) {
    DropdownMenuItem(text = { Text("删除文件夹") }, enabled = !deletionBusy, onClick = {
        close()
        sourceDeletion.value = MusicDeletion(group.substringAfterLast('/'), group, true,
            allLocalSnapshot.value.firstOrNull { it.folder == group }, summary?.remote)
    })
}
