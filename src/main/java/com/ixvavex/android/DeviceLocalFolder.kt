/*
 * Describes a folder document and derives its document id, its deduplication key and a readable
 * location.
 */
package com.ixvavex.android

import android.net.Uri
import android.provider.DocumentsContract

data class DeviceLocalFolder(
    val uri: Uri,
    val name: String,
) {
    val id: String get() = DocumentsContract.getDocumentId(uri)
    val key: String get() = localFolderKey(uri.authority, id)
    /**
     * For external storage, an id like "primary:Download/" shows as "primary / Download"; other
     * providers show the authority before the id.
     */
    val location: String get() = if (uri.authority == "com.android.externalstorage.documents") {
        id.replaceFirst(":", " / ").trimEnd(' ', '/')
    } else {
        "${uri.authority} / $id"
    }
}
