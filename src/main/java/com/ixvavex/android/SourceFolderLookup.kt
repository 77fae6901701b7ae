/*
 * Resolves a source URI to its folder by map lookup and returns null when the URI is absent.
 */
package com.ixvavex.android

class SourceFolderLookup(
    private val folders: Map<String, String>,
) : (String) -> String? {
    override fun invoke(sourceUri: String): String? = folders[sourceUri]
}
