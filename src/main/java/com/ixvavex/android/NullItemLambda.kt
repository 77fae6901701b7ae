/*
 * Provides a singleton function that ignores its argument and always returns null.
 */
package com.ixvavex.android

private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
