package com.ixvavex.android

import kotlin.jvm.internal.Lambda

// Default lambda that yields null for every item.
object NullItemKeyLambda : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * Nothing? allows only null, so every input, including null, yields null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
