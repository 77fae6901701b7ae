/*
 * App name and tagline, and a summary built from three zeros.
 */
package com.ixvavex.shared

object AppInfo {
    const val name = "IxvaVex"
    const val tagline = "Your Music. Pure Sound."

    fun emptyLibrary(): LibrarySummary = LibrarySummary(0, 0, 0)
}
