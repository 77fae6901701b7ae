/*
 * Pairs a sync token with the set of paths reported as changed.
 */
package com.ixvavex.android

data class DavSyncReport(
    val token: String,
    val changedPaths: Set<String>
)
