/*
 * Key function that ignores its argument and always returns null.
 */
package com.ixvavex.android

object LyricNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
