/*
 * Turns a per-item content-type function into a per-index one, so index 2 yields
 * contentType(items[2]).
 */
package com.ixvavex.android

private class WebDavScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
