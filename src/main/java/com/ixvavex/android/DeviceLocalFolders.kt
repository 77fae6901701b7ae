/*
 * Lists the tree folders that the app holds persisted read grants for, and reads the direct
 * children of one folder. Each tree grant becomes a root folder named by its provider, or by the
 * last segment of its id. Duplicate keys collapse to the first grant, and the list is sorted by
 * name and then location. The listing query splits its rows into subfolders and file keys.
 */
package com.ixvavex.android

import android.content.ContentResolver
import android.provider.DocumentsContract
import android.net.Uri
import java.util.Locale

fun localFolderKey(authority: String?, id: String): String = "device-folder:$authority:$id"

fun ContentResolver.authorizedLocalFolders(): List<DeviceLocalFolder> = persistedUriPermissions
    .filter { it.isReadPermission && DocumentsContract.isTreeUri(it.uri) }
    .map { permission ->
        val tree = permission.uri
        val documentId = DocumentsContract.getTreeDocumentId(tree)
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId)
        val name = try {
            query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (e: Exception) {
            // Falls back to the tail of the id: "primary:Music/Rock" gives "Rock", while
            // "primary:" leaves a blank name and takes the fixed label.
            null
        } ?: documentId.substringAfterLast('/').substringAfterLast(':').ifBlank { "本机文件夹" }
        DeviceLocalFolder(uri, name)
    }
    .distinctBy { it.key }
    .sortedWith(compareBy<DeviceLocalFolder>({ it.name.lowercase(Locale.ROOT) }, { it.location }))

fun ContentResolver.readDeviceLocalContents(uri: Uri): DeviceLocalContents {
    // Lists the children of the document itself, so the uri must be a tree-based document URI.
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
    val folders = mutableListOf<DeviceLocalFolder>()
    val files = linkedSetOf<String>()
    // A null cursor throws IllegalStateException, which readDeviceLocalContentsResult turns into a
    // failure.
    query(
        children,
        arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        ),
        null, null, null,
    )?.use { c ->
        while (c.moveToNext()) {
            val id = c.getString(0)
            // Skips any row that names the listed folder itself.
            if (id == DocumentsContract.getDocumentId(uri)) continue
            if (c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                folders += DeviceLocalFolder(
                    DocumentsContract.buildDocumentUriUsingTree(uri, id),
                    c.getString(1) ?: "本机文件夹",
                )
            } else {
                // File keys take the form authority:id, without the prefix used for folder keys.
                files += "${uri.authority}:$id"
            }
        }
    } ?: error("目录不可读取")
    return DeviceLocalContents(
        folders.sortedWith(compareBy<DeviceLocalFolder> { it.name.lowercase(Locale.ROOT) }.thenBy { it.location }),
        files,
    )
}
