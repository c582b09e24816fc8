package com.privonia.app.ui.vod

import android.util.Log
import com.privonia.app.ui.common.NextEpisodeFinder

/**
 * Construye el panel de episodios: todas las temporadas disponibles
 * (pestañas) y el botón "Episodios". Si solo hay 1 temporada, se precarga
 * de una vez su listado en [panelCache]; con más temporadas, el botón se
 * muestra directamente.
 */
internal suspend fun VodPlayerViewModel.loadPanelSeasons() {
    val seasonList = NextEpisodeFinder.seasonsOf(seriesId)
    // With no seasons the function returns before touching panelSeasons or hasEpisodes, so both
    // keep their previous values.
    if (seasonList.isEmpty()) return
    panelSeasons.value = seasonList
    if (seasonList.size > 1) {
        // Varias temporadas: el botón sale de una.
        hasEpisodes.value = true
    } else {
        // Temporada única: el botón depende de su listado, que se precarga.
        val episodes = NextEpisodeFinder.episodesOf(seasonList.first())
        if (episodes.isNotEmpty()) {
            panelCache[seasonList.first().number] = episodes
        }
        // A single season with just one episode shows no button, and an empty episode list is
        // never stored in panelCache.
        hasEpisodes.value = episodes.size > 1
        Log.i(
            "RangerStream",
            "panel episodios: ${episodes.size} episodios en 1 temporada → botón=${episodes.size > 1}",
        )
    }
}
