package com.privonia.app.ui.tv

import androidx.compose.runtime.State

import com.privonia.app.ui.detail.VodEpisode
import com.privonia.data.seed.VodItem

/** Lecture d’un épisode. */
fun EpisodePlayAction(
    onPlay: (String, String) -> Unit,
    item: State<VodItem?>,
    episode: VodEpisode,
): () -> Unit = {
    item.value?.let { onPlay(episode.contentId, it.name) }
}
