/*
 * Adapts a per-item content-type function to index-based lookup by applying it to the item at that
 * position in items.
 */
package com.ixvavex.android

internal class ContentTypeLookup(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
