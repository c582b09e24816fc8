package com.privonia.app.ui.vod

import android.util.Log

import com.privonia.app.ui.common.NextEpisodeFinder
import com.privonia.app.ui.common.SeasonRef

import kotlinx.coroutines.withTimeoutOrNull

private const val PANEL_LOAD_TIMEOUT_MS = 20_000L

/** Carga una temporada y actualiza el panel solo si sigue seleccionada. */
internal suspend fun VodPlayerViewModel.loadPanelSeason(number: Int, season: SeasonRef) {
    // Null here means the 20 s limit ran out.
    val eps = withTimeoutOrNull(PANEL_LOAD_TIMEOUT_MS) {
        NextEpisodeFinder.episodesOf(season)
    }
    Log.i("RangerStream", "panel episodios: T$number → ${eps?.size ?: "timeout"}")
    if (panelSeason.value != number) return // la temporada seleccionada cambió mientras cargaba
    if (!eps.isNullOrEmpty()) {
        // Only non-empty results are cached, so a timed-out or empty season is fetched again next
        // time it is selected.
        panelCache[number] = eps
        panelEpisodes.value = eps
    } else {
        panelEpisodes.value = emptyList()
    }
}
