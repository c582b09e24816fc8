package com.privonia.app.ui.vod

import android.util.Log
import com.privonia.data.api.SlbApi
import com.privonia.data.repository.ExternalSubs
import com.privonia.domain.model.StreamInfo

/**
 * Subtítulos externos: busca por el IMDb id que el asset trae en `keyWords` ("tt…"),
 * los sincroniza con los subtítulos del stream y los añade al reproductor.
 */
internal suspend fun VodPlayerViewModel.addExternalSubs(stream: StreamInfo) {
    val asset = SlbApi.getItemData(seriesId, "0").optJSONObject("assetData") ?: return
    // A missing or non-"tt" keyWords value ends here without any search.
    val imdbId = asset.optString("keyWords").trim().takeIf { it.startsWith("tt") } ?: return
    // Temporada/episodio solo para series; la temporada sale del título del asset (alias/name).
    val isSeries = asset.optString("programType") == "teleplay"
    val season = if (isSeries) ExternalSubs.seasonOf(
        asset.optString("alias"), asset.optString("name"), baseTitle
    ) else 0
    // Episode numbers below 1 are queried as episode 1. Films use 0 for both season and episode.
    val episode = if (isSeries) stream.episodeNumber.coerceAtLeast(1) else 0
    val found = ExternalSubs.find(imdbId, season, episode, stream.subtitles)
    Log.i("RangerStream", "subtítulos externos $imdbId T$season E$episode: ${found.map { it.language }}")
    // With no matches, syncing is skipped and the player is left unchanged.
    if (found.isEmpty()) return
    val synced = ExternalSubs.synced(found, stream.subtitles, appContext.cacheDir)
    // Only subtitles whose url starts with "file:" are logged as synced.
    Log.i("RangerStream", "subtítulos externos sincronizados: ${synced.filter { it.url.startsWith("file:") }.map { it.language }}")
    player.addSubtitles(stream.playlistUrl, synced)
}
