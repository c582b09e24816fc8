package com.privonia.app.ui.detail

/** One episode of a season. */
data class VodEpisode(
    val contentId: String,
    val name: String,
    val number: Int,
    val duration: String,
)
