/*
 * Adapts a per-item span function to the index-based form: it looks up items[index] and passes it
 * together with the same LazyGridItemSpanScope, so span can read the grid's line-span limits for
 * that item.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.privonia.data.seed.VodItem

private class SearchResultsSpanAt(
    private val span: (LazyGridItemSpanScope, VodItem) -> GridItemSpan,
    private val items: List<VodItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override operator fun invoke(gridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(gridItemSpanScope, items[index])
    }

}
