/*
 * Renders the anime rail as a lazy-list item by handing the VOD list to PhonePosterRail.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privonia.app.R
import com.privonia.data.seed.VodItem

@Composable
internal fun LazyItemScope.AnimeRailItem(
    anime: List<VodItem>,
    onVodDetail: (String) -> Unit,
    onOpenSection: (String) -> Unit,
) {
    // take(12) keeps at most the first 12 items, and shorter lists pass through whole.
    PhonePosterRail(
        title = stringResource(R.string.phone_section_anime),
        list = anime.take(12),
        onOpen = onVodDetail,
        onSeeAll = { onOpenSection("Anime") },
    )
}
