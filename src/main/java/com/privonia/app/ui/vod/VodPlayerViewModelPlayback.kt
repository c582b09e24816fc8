package com.privonia.app.ui.vod

import com.privonia.app.ui.common.EpisodeItem
import com.privonia.app.ui.common.NextEpisodeFinder
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest

import kotlinx.coroutines.delay

/**
 * Loads seasons one at a time, in order, and returns the first episode whose contentId equals
 * programId, or null if none has it.
 */
private suspend fun VodPlayerViewModel.findProgramEpisode(): EpisodeItem? {
    val seasons = NextEpisodeFinder.seasonsOf(seriesId)
    for (s in seasons) {
        val eps = NextEpisodeFinder.episodesOf(s)
        val hit = eps.firstOrNull { it.contentId == programId }
        if (hit != null) return hit
    }
    return null
}

private suspend fun VodPlayerViewModel.playStream(request: VodPlayRequest): StreamInfo? = playVod(request)

/** Reintenta reproducir el mismo contenido tras una espera. */
private suspend fun VodPlayerViewModel.retryAfter(startAt: Long) {
    // En dispositivos lentos la espera crece con el número de reintentos.
    delay(if (isSlowDevice) autoRetries * 4_000L else 1_500L)
    // Playback resumes at the same startAt position.
    playSafe(startAt)
}
