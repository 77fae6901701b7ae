package com.ixvavex.android

/**
 * Every index gets a null content type, yet an out-of-range index still throws.
 */
private class IndexedNoContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Element access keeps the bounds check on the index
        items[index]
        return null
    }
}
