package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.privonia.app.R
import com.privonia.data.seed.VodItem

/**
 * Lambda local: LazyItemScope.PhonePosterRail(...)
 */
internal class NewMoviesRailItem(
    private val movies: List<VodItem>,
    private val onVodDetail: (String) -> Unit,
    private val onOpenSection: (String) -> Unit,
) : @Composable() LazyItemScope.() -> Unit {

    /**
     * Caps the rail at the first 12 movies. "Películas" must match the section name onOpenSection
     * expects, the same label the Top 10 filter matches.
     */
    @Composable
    override fun invoke(p1: LazyItemScope) = PhonePosterRail(
        title = stringResource(R.string.phone_rail_new_movies),
        items = movies.take(12),
        onItemClick = onVodDetail,
        onSeeAll = { onOpenSection("Películas") },
    )
}
