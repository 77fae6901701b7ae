package com.ixvavex.android

/**
 * Maps an index to its item's content type, so LazyList reuses compositions between items of equal
 * type.
 */
class ItemContentTypeAt(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
