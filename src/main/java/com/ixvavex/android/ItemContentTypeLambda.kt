package com.ixvavex.android

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
