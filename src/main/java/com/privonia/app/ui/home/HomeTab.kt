/*
 * Lists the home screen's tabs, each pairing a string resource for its label with an optional VOD
 * section name that tells the tab which VOD section to load. title turns the resource into text
 * through AppLanguage.
 */
package com.privonia.app.ui.home

import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage

enum class HomeTab(
    private val titleRes: Int, // R.string id del nombre de pestaña
    /** Nombre de sección VOD que carga esta pestaña (null = sin sección VOD). */
    val vodSection: String? = null,
) {
    INICIO(R.string.home_tab_home), LIVE(R.string.home_tab_live),
    MUNDO(R.string.home_tab_mundo), PLUTO(R.string.home_tab_pluto),
    ULTRA(R.string.home_tab_ultra), FUTBOL(R.string.home_football),
    /**
     * Only FEATURED, MOVIES, SERIES, KIDS, ANIME and ADULT pass a section name; every other tab
     * keeps the null default.
     */
    FEATURED(R.string.home_tab_featured, vodSection = "Destacados"),
    MOVIES(R.string.home_tab_movies, "Películas"),
    SERIES(R.string.home_tab_series, "Series"),
    KIDS(R.string.home_tab_kids, "Kids"),
    ANIME(R.string.home_tab_anime, "Anime"),
    EXPLORE(R.string.home_tab_explore),
    FAVORITOS(R.string.home_tab_favorites),
    ADULT(R.string.home_tab_adult, "Adultos"),
    SETTINGS(R.string.home_tab_settings);

    /**
     * This is a getter with no backing field, so the label is looked up again on each read instead
     * of being fixed when the enum is created.
     */
    val title: String get() = AppLanguage.str(titleRes)
}
