/*
 * Key function that ignores its input and returns null; INSTANCE shares one object.
 */
package com.ixvavex.android

class NoItemKey : Function1<Any?, Any?> {
    override fun invoke(input: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = NoItemKey()
    }
}
