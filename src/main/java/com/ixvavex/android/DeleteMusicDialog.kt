package com.ixvavex.android

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

// A song's or folder's delete choices, each confirmed before it runs: the original on the
// device, the source on the NAS, or only the library's entry and the app's copies.
@Composable
internal fun DeleteMusicDialog(activity: MainActivity, title: String, local: LocalTrack?, remote: RemoteTrack?, folder: String? = null, close: () -> Unit) {
    val singletons = MainActivitySingletons
    val scope = rememberCoroutineScope()
    // The chosen plan and whether it deletes files (else it only removes from the library).
    val confirming = remember { mutableStateOf<Pair<MusicDeletion?, Boolean>?>(null) }
    val chosen = confirming.value
    if (chosen != null) return AlertDialog(
        onDismissRequest = close,
        title = if (chosen.second) ({ Text("永久删除 $title？") }) else singletons.removeFromLibraryQuestionText,
        text = if (chosen.second) null else singletons.deleteCopyNoteText,
        confirmButton = {
            TextButton(onClick = {
                close()
                val plan = chosen.first
                if (plan != null) DeleteMusicAction(activity)(plan) else remote?.let(RemoveRemoteTrackAction(activity))
            }, content = if (chosen.second) singletons.permanentDeleteButtonText else singletons.removeButtonText)
        },
        dismissButton = { TextButton(onClick = close, content = singletons.cancelButtonText) },
    )
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = {
            Column {
                if (local != null && local.sourceKey != null && local.offlineCopy != true) TextButton(onClick = {
                    scope.launch {
                        val plan = if (folder == null) InspectOriginalDeletionAction(activity)(local)
                        else MusicDeletion(folder.substringAfterLast('/'), folder, true, local = local, originalPath = folder)
                        if (plan == null) activity.setError("源文件已变化，请重新确认") else confirming.value = plan to true
                    }
                }) { if (folder == null) singletons.deleteLocalSourceFilesText() else singletons.deleteFolderText() }
                if (remote != null) TextButton(onClick = {
                    confirming.value = MusicDeletion(title, remote.path, folder != null, remote = remote, originalPath = folder ?: remote.path) to true
                }) { singletons.deleteNasSourceFilesText() }
                if (folder == null) TextButton(onClick = {
                    confirming.value = local?.let { MusicDeletion(title, title, false, local = it) } to false
                }) { singletons.removeFromLibraryText() }
            }
        },
        confirmButton = { TextButton(onClick = close, content = singletons.closeButtonText) },
    )
}
