package com.ixvavex.android

/**
 * Adapts content types the same way. Index must be a valid position in items.
 */
internal class ItemContentTypeLambda(
    private val contentType: (DavEntry) -> Any?,
    private val items: List<DavEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
