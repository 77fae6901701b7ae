/*
 * Turns a key function over index and item into an index-only lambda that reads items[index].
 */
package com.ixvavex.android

private class IndexedItemKeyLambda(
    private val key: (Int, String) -> String,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
