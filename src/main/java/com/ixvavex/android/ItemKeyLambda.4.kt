package com.ixvavex.android

private class ItemKeyLambda(
    private val key: (String) -> String,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
