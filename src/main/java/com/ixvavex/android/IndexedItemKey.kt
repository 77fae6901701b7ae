/*
 * Turns an index into a key by passing that index and its item to the stored function; the
 * list-only constructor always yields null.
 */
package com.ixvavex.android

class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    constructor(key: (Any?) -> Any?, items: List<Any?>) : this({ _: Int, item: Any? -> key(item) }, items)
    constructor(items: List<String>) : this({ _: Int, _: Any? -> null }, items)

    override fun invoke(index: Int): Any? = key(index, items[index])
}
