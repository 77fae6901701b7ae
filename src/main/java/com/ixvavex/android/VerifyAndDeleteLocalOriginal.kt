package com.ixvavex.android

import android.net.Uri

suspend fun MainActivity.verifyAndDeleteLocalOriginal(
    local: LocalTrack,
    path: String,
    target: MusicDeletion,
    localCopies: List<LocalTrack>,
): List<LocalTrack> {
    if (!target.directory) {
        // Refuse to delete a single file that no longer matches what the user confirmed.
        val uri = localOriginal(local).second as Uri
        // Both the URI and the document name must match; a directory skips this check.
        check(uri.toString() == path && originalDocumentName(uri) == target.name) { "源文件已变化，请重新确认" }
    }
    // Directories pass their display path; single files pass null.
    return deleteLocalOriginal(local, if (target.directory) target.displayPath else null, localCopies)
}
