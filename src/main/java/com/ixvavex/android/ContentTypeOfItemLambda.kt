package com.ixvavex.android


// Maps a list index to the content type of the item at that index.
class ContentTypeOfItemLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Index must lie in 0 until items.size, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
