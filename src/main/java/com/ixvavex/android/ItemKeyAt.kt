/*
 * Turns a per-item key function into an index lookup over a fixed list.
 */
package com.ixvavex.android

class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
