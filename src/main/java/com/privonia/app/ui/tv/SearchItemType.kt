/*
 * Gives every search cell a null content type after indexing items[i].
 */
package com.privonia.app.ui.tv

import com.privonia.data.seed.VodItem

private class SearchItemType(private val items: List<VodItem>) : (Int) -> Any? {
  override operator fun invoke(i: Int) = items[i].let { null }
}
