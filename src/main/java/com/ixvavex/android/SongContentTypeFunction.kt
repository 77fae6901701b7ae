/*
 * Reads the item at the index from items, then applies contentType to it.
 */
package com.ixvavex.android

internal class SongContentTypeFunction(private val contentType: Function1<Any?, Any?>, private val items: List<*>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
