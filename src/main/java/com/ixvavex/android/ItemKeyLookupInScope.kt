/*
 * Adapts a per-item key function to index-based lookup by applying it to the item at that position
 * in items.
 */
package com.ixvavex.android

internal class ItemKeyLookupInScope(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
