/*
 * Shows the top-ten rail as a lazy list item and picks its source list from the current home-tab
 * filter.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.privonia.data.seed.VodItem

/**
 * Lambda local: LazyItemScope.PhoneTop10Rail(...)
 */
@Composable
internal fun LazyItemScope.Top10RailItem(
    movies: List<VodItem>,
    series: List<VodItem>,
    kids: List<VodItem>,
    anime: List<VodItem>,
    featured: List<VodItem>,
    onVodDetail: (String) -> Unit,
    onOpenSection: (String) -> Unit,
    top10Section: String,
    filter: MutableState<String>,
) {
    // The filter text must exactly match "Películas", "Series", "Infantil" or "Anime" to select
    // movies, series, kids or anime. Any other value falls back to featured. The chosen list is
    // cut to ten, so "Series" over 25 series shows the first ten.
    PhoneTop10Rail(
        list = when (phoneHomeTabFilter(filter)) {
            "Películas" -> movies
            "Series" -> series
            "Infantil" -> kids
            "Anime" -> anime
            else -> featured
        }.take(10),
        onOpen = onVodDetail,
        onSeeAll = { onOpenSection(top10Section) },
    )
}
