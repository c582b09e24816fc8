package com.privonia.app.ui.vod

import android.util.Log
import com.privonia.app.ui.common.NextEpisodeFinder
import kotlinx.coroutines.flow.first

/**
 * Carga la navegación por episodios: resuelve la temporada actual y calcula
 * los botones siguiente/anterior, todo en segundo plano.
 */
internal suspend fun VodPlayerViewModel.loadEpisodeNavigation() {
    // Se espera a que el progreso sea válido antes de resolver la temporada
    // y los botones siguiente/anterior.
    player.progress.first { progressValid }
    // If the season is not resolved, seasonNumber, title and the saved last season stay unchanged.
    NextEpisodeFinder.seasonOf(seriesId, programId)?.let { (season, _) ->
        seasonNumber = season
        title.value = episodeTitle()
        // Recuerda la temporada como la última vista de la serie.
        resumeStore.saveLastSeason(seriesId, season)
    }
    // Next and previous are computed whether or not the season was found.
    nextEpisode.value = NextEpisodeFinder.find(seriesId, programId)
    previousEpisode.value = NextEpisodeFinder.findPrevious(seriesId, programId)
    Log.i(
        "RangerStream",
        "siguiente episodio de '$programId': ${nextEpisode.value} · anterior: ${previousEpisode.value}",
    )
}
