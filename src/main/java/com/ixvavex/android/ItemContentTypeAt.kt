/*
 * Turns a per-item content-type function into an index lookup over a fixed list.
 */
package com.ixvavex.android

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
