/*
 * Renders the new-series rail as a lazy-list item, a poster rail of up to 12 series.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privonia.app.R
import com.privonia.data.seed.VodItem

@Composable
internal fun LazyItemScope.NewSeriesRailItem(
    series: List<VodItem>,
    onVodDetail: (String) -> Unit,
    onOpenSection: (String) -> Unit,
) {
    // Unlike the anime and kids rails, this one sets a badge label from a string resource.
    PhonePosterRail(
        title = stringResource(R.string.phone_rail_new_series),
        list = series.take(12),
        badgeLabel = stringResource(R.string.phone_badge_new),
        onOpen = onVodDetail,
        onSeeAll = { onOpenSection("Series") },
    )
}
