package com.privonia.app.ui.common

/** Temporada de una serie. */
data class SeasonRef(val contentId: String, val number: Int)
