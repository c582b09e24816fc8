package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.privonia.data.seed.VodItem

/**
 * Lambda local: LazyItemScope.PhoneTop10Rail(...)
 */
internal class Top10RailItem(
    private val movies: List<VodItem>,
    private val series: List<VodItem>,
    private val kids: List<VodItem>,
    private val anime: List<VodItem>,
    private val featured: List<VodItem>,
    private val onVodDetail: (String) -> Unit,
    private val onOpenSection: (String) -> Unit,
    private val top10Section: String,
    private val filter: MutableState<String>,
) : @Composable() LazyItemScope.() -> Unit {

    /**
     * Filter values must equal these chip labels exactly. Any other value, including an empty one,
     * falls back to featured. take(10) returns fewer items when a list is shorter, and an empty
     * list gives an empty rail.
     */
    @Composable
    override fun invoke(p1: LazyItemScope) = PhoneTop10Rail(
        items = when (phoneHomeTabFilter(filter)) {
            "Películas" -> movies
            "Series" -> series
            "Infantil" -> kids
            "Anime" -> anime
            else -> featured
        }.take(10),
        onItemClick = onVodDetail,
        onSeeAll = { onOpenSection(top10Section) },
    )
}
