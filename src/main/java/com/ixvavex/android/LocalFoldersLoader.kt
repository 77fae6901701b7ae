/*
 * Callable loader returning authorizedLocalFolders from the held context's content resolver.
 */
package com.ixvavex.android

import android.content.Context

internal class LocalFoldersLoader(private val context: Context) {
    suspend operator fun invoke(): List<DeviceLocalFolder> =
        context.contentResolver.authorizedLocalFolders()
}
