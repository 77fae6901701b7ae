/*
 * Forwards a folder listing request to the supplied suspend lister, passing the path list and name
 * through unchanged.
 */
package com.ixvavex.android

internal suspend fun readEntries(
    list: suspend (List<String>, String) -> List<ServerDetailEntry>,
    config: List<String>,
    path: String
): List<ServerDetailEntry> = list(config, path)
