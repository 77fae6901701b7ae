package com.ixvavex.android

internal class ItemKeyLookup(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * The index must lie within items; the key is derived from the item string.
     */
    override fun invoke(index: Int) = key(items[index])
}
