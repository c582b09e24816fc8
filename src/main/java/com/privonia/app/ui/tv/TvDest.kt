/*
 * Defines the TV navigation destinations. Each one pairs a string resource for its label with a
 * Material icon. Five entries also carry a section string, and every other entry leaves section as
 * null. The declaration order sets each entry's ordinal and the order in which values() and
 * entries list them, so reordering the lines reorders any iteration over them.
 */
package com.privonia.app.ui.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.ChildFriendly
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.ui.graphics.vector.ImageVector
import com.privonia.app.R

/** Destinos de navegación de TV, con su etiqueta, icono y sección opcional. */
enum class TvDest(val labelRes: Int, val icon: ImageVector, val section: String? = null) {
    INICIO(R.string.tv_nav_home, Icons.Filled.Home),
    LIVE(R.string.tv_nav_live, Icons.Filled.LiveTv),
    MUNDO(R.string.tv_nav_mundo, Icons.Filled.Public),
    PLUTO(R.string.tv_nav_pluto, Icons.Filled.Cast),
    ULTRA(R.string.tv_nav_ultra, Icons.Filled.Bolt),
    FUTBOL(R.string.tv_nav_football, Icons.Filled.SportsSoccer),
    /**
     * The section values are fixed Spanish literals, not string resources like the labels, so they
     * stay the same in every locale.
     */
    MOVIES(R.string.tv_nav_movies, Icons.Filled.Movie, "Películas"),
    SERIES(R.string.tv_nav_series, Icons.Filled.Layers, "Series"),
    KIDS(R.string.tv_nav_kids, Icons.Filled.ChildFriendly, "Kids"),
    ANIME(R.string.tv_nav_anime, Icons.Filled.Face, "Anime"),
    ADULT(R.string.tv_nav_adult, Icons.Filled.Lock, "Adultos"),
    /**
     * SEARCH, FAVORITES and SETTINGS take their labels from tv_ resources rather than tv_nav_
     * ones, and, like the first six entries, have no section.
     */
    SEARCH(R.string.tv_search, Icons.Filled.Search),
    FAVORITES(R.string.tv_favorites, Icons.Filled.Favorite),
    SETTINGS(R.string.tv_settings, Icons.Filled.Settings),
}
