package com.ixvavex.android

/**
 * Adapts a per-entry key function to the index-based form that lazy lists call.
 */
internal class ItemKeyLambda(
    private val key: (DavEntry) -> Any?,
    private val items: List<DavEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
