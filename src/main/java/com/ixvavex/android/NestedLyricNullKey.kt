/*
 * Function object that returns null for every item it receives.
 */
package com.ixvavex.android

object NestedLyricNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
