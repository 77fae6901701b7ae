package com.ixvavex.android

private class ItemContentTypeLambda(
    private val contentType: (String) -> String,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Maps an index to its item's type; the index must be in range.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
