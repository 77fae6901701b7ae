package com.ixvavex.android

/**
 * Content-type function that gives every item the same null type.
 */
object NoContentType : (Any) -> Any? {
  override fun invoke(value: Any): Any? = null
}
