/*
 * Turns stored English filter values into display labels: genres through a fixed table of string
 * resources, and countries by mapping raw names through an alias table and then looking them up in
 * a per-language map built from the JDK's ISO country list. The sorted helpers turn lists of raw
 * values into (label, key) pairs for selection. The match helpers compare an item's
 * comma-separated values with a selection by label, so different raw spellings of one country are
 * equal.
 */
package com.privonia.app.ui.common

import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Display labels for filter values, localized. Stored keys stay English;
 * only what is shown is translated.
 */
object FilterLabels {
    /**
     * Lookups use the exact stored text, including case, and a genre that is not listed here is
     * shown as its raw string.
     */
    private val GENRES: Map<String, Int> = mapOf(
        "Action" to R.string.filter_genre_action,
        "Drama" to R.string.filter_genre_drama,
        "Adventure" to R.string.filter_genre_adventure,
        "Crime" to R.string.filter_genre_crime,
        "Sci-Fi" to R.string.filter_genre_sci_fi,
        "Cartoon" to R.string.filter_genre_cartoon,
        "Comedy" to R.string.filter_genre_comedy,
        "Romance" to R.string.filter_genre_romance,
        "Animation" to R.string.filter_genre_animation,
        "Family" to R.string.filter_genre_family,
        "Fantasy" to R.string.filter_genre_fantasy,
        "Thriller" to R.string.filter_genre_thriller,
        "Horror" to R.string.filter_genre_horror,
        "History" to R.string.filter_genre_history,
        "Mystery" to R.string.filter_genre_mystery,
        "Documentary" to R.string.filter_genre_documentary,
        "Reality-TV" to R.string.filter_genre_reality_tv,
        "Short" to R.string.filter_genre_short,
        "War" to R.string.filter_genre_war,
        "Western" to R.string.filter_genre_western,
        "Biography" to R.string.filter_genre_biography,
        "Music" to R.string.filter_genre_music,
        "Sport" to R.string.filter_genre_sport,
        "Game Shows" to R.string.filter_genre_game_shows,
    )

    /** Lowercase raw country name -> lowercase English name as used in the country map. */
    private val ALIASES: Map<String, String> = mapOf(
        "united states of america" to "united states",
        "russian federation" to "russia",
        "korea" to "south korea",
        "republic of korea" to "south korea",
        "korea, republic of" to "south korea",
        "democratic people's republic of korea" to "north korea",
        "viet nam" to "vietnam",
        "iran, islamic republic of" to "iran",
        "syrian arab republic" to "syria",
        "venezuela, bolivarian republic of" to "venezuela",
        "bolivia, plurinational state of" to "bolivia",
        "tanzania, united republic of" to "tanzania",
        "moldova, republic of" to "moldova",
        "hong kong sar (china)" to "hong kong",
        "hong kong (china)" to "hong kong",
        "macao sar (china)" to "macao",
        "taiwan, china" to "taiwan",
        "china" to "china",
        "united kingdom" to "united kingdom",
        "czech republic" to "czechia",
        "lao people's democratic republic" to "laos",
        "brunei darussalam" to "brunei",
        "côte d'ivoire" to "ivory coast",
    )

    // Built once per language: language -> (lowercase English country name -> name in that language).
    private val enToLocal = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * The cache is keyed by the language code of the default locale at call time, so a language
     * change builds a new map on first use and earlier maps stay cached.
     */
    private fun countryMap(): Map<String, String> {
        val lang = Locale.getDefault().language
        return enToLocal.getOrPut(lang) {
            val target = Locale(lang)
            val m = HashMap<String, String>()
            for (iso in Locale.getISOCountries()) {
                val loc = Locale("", iso)
                // Each key is the lowercase English display name, e.g. the entry for code DE is
                // germany mapped to the name of Germany in the target language.
                m[loc.getDisplayCountry(Locale.ENGLISH).lowercase()] =
                    loc.getDisplayCountry(target)
            }
            m
        }
    }

    /** Canonical country name, translated to the default locale's language. */
    fun country(raw: String): String {
        // The alias lookup uses the lowercased input, e.g. Viet Nam becomes vietnam, and a name
        // with no alias is used lowercased as it is. A name that is not in the map comes back as
        // the raw input unchanged.
        val c = ALIASES[raw.lowercase()]?.lowercase() ?: raw.lowercase()
        return countryMap()[c] ?: raw
    }

    /** Localized genre label (key stays English). */
    fun genre(raw: String): String = GENRES[raw]?.let { AppLanguage.str(it) }?.ifEmpty { raw } ?: raw

    /** (label, key) for selectable countries, sorted by label. */
    fun countriesSorted(raw: List<String>): List<Pair<String, String>> {
        // Raw spellings that resolve to the same label share one entry, and the longest spelling
        // becomes its key, e.g. Korea and Republic of Korea give a single entry keyed Republic of
        // Korea.
        val groups = raw.groupBy { country(it) }
        return groups.map { (label, raws) -> label to raws.maxBy { it.length } }
            .sortedBy { it.first.lowercase() }
    }

    /** (label, key) for selectable genres, in input order. */
    fun genresSorted(raw: List<String>): List<Pair<String, String>> =
        raw.map { genre(it) to it }

    /**
     * This matches when any trimmed comma-separated part of the item resolves to the selection's
     * label, e.g. the item France, Russian Federation matches the selection Russia.
     */
    fun matchesCountry(itemRaw: String, selectedRaw: String): Boolean {
        val target = country(selectedRaw)
        return itemRaw.split(",").any { country(it.trim()) == target }
    }

    /**
     * Genres follow the same rule, so two keys whose translations are equal also match, and tags
     * that are not in the table compare by their raw text.
     */
    fun matchesGenre(itemTags: String, selectedRaw: String): Boolean {
        val target = genre(selectedRaw)
        return itemTags.split(",").any { genre(it.trim()) == target }
    }
}
