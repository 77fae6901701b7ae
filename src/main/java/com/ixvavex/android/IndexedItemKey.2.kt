package com.ixvavex.android

/**
 * Reads items[i] only so an out-of-range index throws; the key is always null.
 */
private class IndexedItemKey(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
