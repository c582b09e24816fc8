/*
 * Adapts a span function that also takes the item to the grid's index-only span callback. It looks
 * up items[i] so the caller's span can depend on the VodItem.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.privonia.data.seed.VodItem

private class SearchItemSpan(
  private val span: (LazyGridItemSpanScope, Int, VodItem) -> GridItemSpan,
  private val items: List<VodItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override operator fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
    span(scope, i, items[i])
}
