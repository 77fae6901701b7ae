/*
 * Maps an index to contentType applied to the item there.
 */
package com.ixvavex.android

class ContentType11(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
