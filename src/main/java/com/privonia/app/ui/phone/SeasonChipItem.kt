/*
 * Draws one selectable chip per season. Item picks the season at index i and reads the active
 * season number from shared State. seasonChip labels the chip and gives it a remembered select
 * action.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.privonia.app.R
import com.privonia.app.ui.detail.DetailViewModel
import com.privonia.app.ui.detail.VodSeason

internal class SeasonChipItem(
    private val items: List<VodSeason>,
    private val viewModel: DetailViewModel,
    private val activeSeasonDelegate: State<Int>,
) {
    @Composable
    fun LazyItemScope.Item(i: Int) = seasonChip(items[i], viewModel, activeSeasonDelegate.value)
}

@Composable
internal fun LazyItemScope.seasonChip(season: VodSeason, viewModel: DetailViewModel, activeSeason: Int) {
    val label = stringResource(R.string.phone_season_number, season.number)
    val onClick = remember(viewModel, season) { SelectSeasonAction(viewModel, season) }
    // A chip is selected only on an exact number match: season 2 with active 2 is selected, while
    // active 1 leaves it unselected.
    PhoneChip(label, season.number == activeSeason, onClick)
}
