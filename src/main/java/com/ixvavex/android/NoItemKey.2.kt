package com.ixvavex.android

/**
 * Returns null for every item, so no explicit key is supplied.
 */
object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
