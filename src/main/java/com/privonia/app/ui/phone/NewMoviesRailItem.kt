/*
 * Shows the new-movies poster rail as a lazy list item with at most the first twelve movies.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.privonia.app.R
import com.privonia.data.seed.VodItem

/**
 * Lambda local: LazyItemScope.PhonePosterRail(...)
 */
@Composable
internal fun LazyItemScope.NewMoviesRailItem(
    movies: List<VodItem>,
    onVodDetail: (String) -> Unit,
    onOpenSection: (String) -> Unit,
) {
    // See all opens the section keyed by the literal "Películas", which is the same string
    // Top10RailItem matches for its movies filter.
    PhonePosterRail(
        title = stringResource(R.string.phone_rail_new_movies),
        list = movies.take(12),
        onOpen = onVodDetail,
        onSeeAll = { onOpenSection("Películas") },
    )
}
