package com.ixvavex.android

/**
 * Always returns null, whatever argument it receives.
 */
object NullItemKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
