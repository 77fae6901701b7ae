/*
 * Maps a list index to the content type of the item there.
 */
package com.ixvavex.android

internal class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
