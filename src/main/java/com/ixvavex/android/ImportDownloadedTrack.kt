package com.ixvavex.android

import java.io.File
import java.io.FileInputStream

internal suspend fun MainActivity.importDownloadedTrack(temporary: File, entry: DavEntry, sourceKey: String): LocalTrack {
    // The stored cache validator, if any, is paired with the downloaded file's length.
    val encodedDeclared = runCatching { File("${temporary.path}.validator").readText() }.getOrNull()
    // A stored "abc" with a 4096-byte file gives "abc:4096", and a missing validator file gives
    // null.
    val validator = encodedDeclared?.let { "$it:${temporary.length()}" }
    return FileInputStream(temporary).use {
        importTrack(entry.name, it, source = sourceKey, offline = true, validator = validator)
    }
}
