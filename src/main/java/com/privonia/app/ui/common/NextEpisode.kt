/*
 * Immutable value naming one episode by content id, name, season and number.
 */
package com.privonia.app.ui.common

data class NextEpisode(
    val contentId: String,
    val name: String,
    val season: Int,
    val number: Int,
)
