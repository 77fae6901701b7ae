package com.ixvavex.android

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Looks up the key of the item at a list position; index must be in range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
