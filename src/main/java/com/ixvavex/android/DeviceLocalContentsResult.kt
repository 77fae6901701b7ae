/*
 * Reads a directory listing and captures any thrown error in a Result.
 */
package com.ixvavex.android

import android.content.ContentResolver
import android.net.Uri

fun ContentResolver.readDeviceLocalContentsResult(current: Uri) = runCatching {
    readDeviceLocalContents(current)
}
