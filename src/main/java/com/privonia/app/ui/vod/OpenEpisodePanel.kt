/*
 * Prepares the episode panel by loading the series' seasons once and passing a chosen season to
 * selectPanelSeason.
 */
package com.privonia.app.ui.vod

import android.util.Log
import com.privonia.app.ui.common.NextEpisodeFinder
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun VodPlayerViewModel.openEpisodePanel() {
    if (panelSeasons.value.isEmpty()) {
        // Límite de 20 s para que el panel no se quede cargando si la consulta no responde.
        val loaded = withTimeoutOrNull(20_000) { NextEpisodeFinder.seasonsOf(seriesId) }
        // A timeout or empty result leaves panelSeasons unchanged.
        if (!loaded.isNullOrEmpty()) panelSeasons.value = loaded
    }
    val seasons = panelSeasons.value
    // Episodes exist for a listed season, so the current view is kept.
    if (!panelEpisodes.value.isNullOrEmpty() && seasons.any { it.number == panelSeason.value }) return
    // The season is chosen from the panel selection, then the playing season, then the season
    // matching seriesId, then the first.
    val season = seasons.firstOrNull { it.number == panelSeason.value }?.number
        ?: seasons.firstOrNull { it.number == seasonNumber }?.number
        ?: seasons.firstOrNull { it.contentId == seriesId }?.number
        ?: seasons.firstOrNull()?.number
    if (season == null) {
        Log.i("RangerStream", "panel episodios: sin temporadas → error")
        // An empty list stands for the no-seasons error.
        panelEpisodes.value = emptyList()
    } else {
        selectPanelSeason(season)
    }
}
