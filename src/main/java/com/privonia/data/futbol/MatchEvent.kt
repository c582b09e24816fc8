/*
 * Immutable event record that groups its channels; only league, title, timeRaw and channels are
 * required, and the other fields fall back to defaults.
 */
package com.privonia.data.futbol

data class MatchEvent(
    val league: String,
    val title: String,
    val timeRaw: String,
    val channels: List<MatchChannel>,
    val timeZone: String = "GMT+1",
    val country: String = "",
    val date: String = "",
    val sport: String = "",
    val featured: Boolean = false,
    val imageUrl: String = ""
)
