/*
 * A function object that ignores its argument and always returns null.
 */
package com.ixvavex.android

object NoContentType : (Any?) -> Nothing? {
  override fun invoke(value: Any?): Nothing? = null
}
