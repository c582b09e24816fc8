package com.privonia.app.ui.detail

/** One container season: its id and number. */
data class VodSeason(val contentId: String, val number: Int)
