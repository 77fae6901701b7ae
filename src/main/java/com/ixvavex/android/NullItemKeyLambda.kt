package com.ixvavex.android


// Default lambda that yields null for every item.
object NullItemKeyLambda : (Any?) -> Nothing? {
    /**
     * Nothing? allows only null, so every input, including null, yields null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
