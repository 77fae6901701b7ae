/*
 * Key function that ignores its item and always returns null.
 */
package com.ixvavex.android

private object WebDavScreenDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
