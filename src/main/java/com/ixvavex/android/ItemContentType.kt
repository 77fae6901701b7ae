package com.ixvavex.android

/** Maps a list index to the content type of the item at that index. */
private class ItemContentType(
    private val contentType: (LocalTrack) -> Any?,
    private val items: List<LocalTrack>,
) : (Int) -> Any? {

    /**
     * index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
