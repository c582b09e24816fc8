/*
 * Renders one search-result poster per grid cell. The cell index picks a VodItem from the held
 * list, and clicking the poster passes that item's contentId to onOpenDetail.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.privonia.data.seed.VodItem

private class SearchItemContent(
  private val items: List<VodItem>,
  private val resultsFocus: FocusRequester?,
  private val onOpenDetail: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyGridItemScope, i: Int): Unit = scope.run {
      val item = items[i]
      // Only cell 0 gets resultsFocus, so a focus request lands on the first result.
      TvPosterCard(
        item = item,
        focusRequester = if (i == 0) resultsFocus else null,
        onNavigateUp = {},
        onClick = { onOpenDetail(item.contentId) },
      )
  }
}
