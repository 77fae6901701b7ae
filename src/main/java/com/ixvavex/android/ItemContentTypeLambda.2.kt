package com.ixvavex.android

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item by index, so index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
