package com.privonia.domain.model

/**
 * Pista de subtítulos: URL, tipo MIME e idioma.
 */
data class SubtitleTrack(
    val url: String,
    val mime: String,
    val language: String
)
