/*
 * Returns, for each index, the key that key derives from that item.
 */
package com.ixvavex.android

private class LibraryItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
