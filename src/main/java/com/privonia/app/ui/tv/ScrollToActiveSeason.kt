package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyListState
import com.privonia.app.ui.detail.VodSeason

/** Scrolls the season row to the active season, unless it is already the first one or missing. */
internal suspend fun scrollToActiveSeason(
    seasonState: LazyListState,
    seasons: List<VodSeason>,
    activeSeason: Int,
) {
    // indexOfFirst returns -1 when no season matches. Both that and index 0 skip the scroll.
    val idx = seasons.indexOfFirst { it.number == activeSeason }
    if (idx > 0) seasonState.scrollToItem(idx)
}
