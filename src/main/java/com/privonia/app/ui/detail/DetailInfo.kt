/*
 * Groups a title's detail fields as strings, even for dates, score and counts; director and cast
 * default to empty when omitted.
 */
package com.privonia.app.ui.detail

data class DetailInfo(
    val originalTitle: String,
    val releaseDate: String,
    val duration: String,
    val countries: List<String>,
    val language: String,
    val audio: String,
    val subtitles: String,
    val imdbId: String,
    val score: String,
    val subscribeNum: String,
    val loveCount: String,
    val director: String = "",
    val cast: String = "",
)
