/*
 * Adapts a per-item key function into a non-null lookup by list index.
 */
package com.ixvavex.android

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
