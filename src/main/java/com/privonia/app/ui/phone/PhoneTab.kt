/*
 * Defines the phone tabs in declaration order, each pairing a string resource id for its label
 * with a Material icon and, for some, a catalogue section name. Seven entries, FEATURED through
 * ADULT, pass a section, while the other seven leave vodSection at its null default.
 */
package com.privonia.app.ui.phone

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

import com.privonia.app.R

// Tabs that carry a vodSection open that catalogue section.
internal enum class PhoneTab(
    val label: Int,
    val icon: ImageVector,
    val vodSection: String? = null,
) {
    /**
     * INICIO through FUTBOL, and PROFILE, give no third argument, so their vodSection stays null.
     */
    INICIO(R.string.phone_tab_home, Icons.Filled.Home),
    LIVE(R.string.phone_tab_live, Icons.Filled.LiveTv),
    MUNDO(R.string.phone_tab_mundo, Icons.Filled.Public),
    PLUTO(R.string.phone_tab_pluto, Icons.Filled.Cast),
    ULTRA(R.string.phone_tab_ultra, Icons.Filled.Bolt),
    FUTBOL(R.string.phone_tab_football, Icons.Filled.SportsSoccer),
    /**
     * From here to ADULT the section is a literal string, not a string resource, so it stays the
     * same when the tab label is translated.
     */
    FEATURED(R.string.phone_tab_featured, Icons.Filled.Star, "Destacados"),
    MOVIES(R.string.phone_tab_movies, Icons.Filled.Movie, "Pel\u00edculas"),
    SERIES(R.string.phone_tab_series, Icons.Filled.Layers, "Series"),
    KIDS(R.string.phone_tab_kids, Icons.Filled.ChildCare, "Kids"),
    ANIME(R.string.phone_tab_anime, Icons.Filled.AutoAwesome, "Anime"),
    EXPLORE(R.string.phone_tab_explore, Icons.Filled.Explore, "Explorar"),
    ADULT(R.string.phone_tab_adults, Icons.Filled.Lock, "Adultos"),
    /**
     * PROFILE is declared last, so it has the highest ordinal and ends the entries list.
     */
    PROFILE(R.string.phone_tab_profile, Icons.Filled.Person)
}
