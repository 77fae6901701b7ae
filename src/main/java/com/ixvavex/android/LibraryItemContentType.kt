/*
 * Returns, for each index, the content type that contentType gives for that item.
 */
package com.ixvavex.android

private class LibraryItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
