/*
 * Click callback that tells the detail view model to select one season by number.
 */
package com.privonia.app.ui.tv

import com.privonia.app.ui.detail.DetailViewModel
import com.privonia.app.ui.detail.VodSeason

internal class SelectSeasonAction(private val viewModel: DetailViewModel, private val season: VodSeason) : () -> Unit {
    override fun invoke() { viewModel.selectSeason(season.number) }
}
