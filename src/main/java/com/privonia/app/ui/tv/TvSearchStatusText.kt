package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.home.SectionSearch
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.data.seed.VodItem

/**
 * Status line above the search grid: a "searching" message while the request is in
 * flight with no items yet, a "no results" message for the submitted query when it
 * came back empty, otherwise the match count.
 */
internal class TvSearchStatusText(
  private val items: List<VodItem>,
  private val loading: Boolean,
  private val res: SectionSearch?,
  private val submitted: MutableState<String>,
) : @Composable (LazyGridItemScope) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyGridItemScope): Unit = scope.run {
                // Count shows the larger of the reported total and the loaded items, so 40 total
                // with 60 items loaded shows 60; a null res counts as 0.
                Text(
                    text =
                      when {
                        // Loading is checked first, so an empty list still being fetched shows the
                        // searching text rather than "no results".
                        items.isEmpty() && loading -> stringResource(R.string.tv_searching)
                        items.isEmpty() -> stringResource(R.string.tv_search_no_results, submitted.value)
                        else -> stringResource(R.string.tv_movies_series_count, maxOf(res?.total ?: 0, items.size))
                      },
                    color = if (items.isEmpty()) xtTextSecondary else xtText,
                    fontSize = if (items.isEmpty()) 16.sp else 20.sp,
                    fontWeight = if (items.isEmpty()) FontWeight.Normal else FontWeight.SemiBold,
                )
  }
}
