/*
 * Forwards a folder string and enabled flag to MainActivity.setFolderEnabled unchanged.
 */
package com.ixvavex.android

internal class SetFolderEnabledRef(private val activity: MainActivity) : Function2<String, Boolean, Unit> { override fun invoke(folder: String, enabled: Boolean) { activity.setFolderEnabled(folder, enabled) } }
