/*
 * A key function that ignores its item and always returns null.
 */
package com.ixvavex.android

object NullItemKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
