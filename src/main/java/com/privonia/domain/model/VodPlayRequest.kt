/*
 * Names a VOD item to play; only seriesContentId has no default.
 */
package com.privonia.domain.model

data class VodPlayRequest(
    val seriesContentId: String,
    val programContentId: String = "",
    val title: String = "",
    val seasonNumber: Int = 0,
    val episodeNumber: Int = 0,
)
