/*
 * Click action that asks the view model to select this season, identified only by its number.
 */
package com.privonia.app.ui.phone

import com.privonia.app.ui.detail.DetailViewModel
import com.privonia.app.ui.detail.VodSeason

internal class SelectSeasonAction(
    private val viewModel: DetailViewModel,
    private val season: VodSeason,
) : () -> Unit {
    override operator fun invoke() = viewModel.selectSeason(season.number)
}
