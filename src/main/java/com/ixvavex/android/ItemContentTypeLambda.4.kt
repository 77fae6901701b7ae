package com.ixvavex.android

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Looks up the content type of the item at a list position; null results pass through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
