package com.ixvavex.android


// Maps a list index to the content type of the item at that index.
class ContentTypeOfItemLambda2<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Items are read at call time, so later list changes are seen.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
