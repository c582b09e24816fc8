package com.privonia.app.ui.common

/** One episode of a series. */
data class EpisodeItem(
    val contentId: String,
    val name: String,
    val season: Int,
    val number: Int,
    val durationMs: Long,
    val thumbUrl: String,
)
