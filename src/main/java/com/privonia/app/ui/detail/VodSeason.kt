package com.privonia.app.ui.detail

/** One container season: its id and number. */
internal data class VodSeason(val contentId: String, val number: Int)
