package com.ixvavex.android

// Maps a list index to the key of the item at that index, for LazyListScope.items().
class ItemKeyAt(
  private val key: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  /**
   * Keys returned here must be unique across items, as LazyList requires.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
