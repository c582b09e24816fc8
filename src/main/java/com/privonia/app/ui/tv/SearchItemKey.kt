/*
 * Adapts a key function over (index, item) to an index-only key lookup.
 */
package com.privonia.app.ui.tv

import com.privonia.data.seed.VodItem

private class SearchItemKey(
  private val key: (Int, VodItem) -> Any,
  private val items: List<VodItem>,
) : (Int) -> Any {
  override operator fun invoke(i: Int): Any = key(i, items[i])
}
