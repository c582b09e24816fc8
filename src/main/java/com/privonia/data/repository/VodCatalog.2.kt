package com.privonia.data.repository

import android.util.Log
import com.privonia.data.R
import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem
import com.privonia.domain.i18n.AppLanguage
import javax.inject.Singleton

@Singleton
class VodCatalog {
    private val tempSeasonTitleRegex = Regex("""\s*Temp\.\s*(\d+)""")
    private val seasonSuffixRegex = Regex("""\s+S(\d+)$""")

    /**
     * Devuelve una versión del título con audio en español: el propio título con el nombre
     * normalizado, o un equivalente encontrado por búsqueda. Devuelve null si no hay ninguna.
     */
    suspend fun spanishVersion(item: VodItem): VodItem? {
        var match: VodItem? = null
        val item2Root = SlbApi.getItemData(item.contentId, "2")
        val item2AssetData = item2Root.optJSONObject("assetData") ?: return null
        val item2Audio = item2AssetData.optString("audioInfo")
        val item2Name = item2AssetData.optString("alias").trim()
        // The year is the first four characters of releaseTime. When it is blank, the year check
        // is skipped.
        val item2Year = item2AssetData.optString("releaseTime").take(4)
        val item2Type = item2AssetData.optString("programType")
        val isItem2Series = item2Type.equals("teleplay", ignoreCase = true)
        // The search runs only without Spanish audio and with a non-empty alias. Otherwise match
        // stays null.
        if (item2Name.isNotEmpty() && !hasSpanishAudio(item2Audio)) {
            val searchKind = if (isItem2Series) 76178 else 76177
            val searchResults = search(searchKind, item2Name, 1).first
            // A candidate must not be the item itself or a season entry ("Temp."). Its year may
            // differ only when either year is blank, its type must match (teleplay or "0" count as
            // series), and it must share a word with the alias.
            match = searchResults.find { cand ->
                cand.contentId != item.contentId &&
                        !cand.name.contains("Temp.") &&
                        !(item2Year.isNotBlank() && cand.year.isNotBlank() && cand.year != item2Year) &&
                        (cand.contentType.lowercase() in setOf("teleplay", "0")) == isItem2Series &&
                        sharesWord(cand.name, item2Name)
            }
        }
        val matchAudio = if (match != null) {
            val root = SlbApi.getItemData(match.contentId, "2")
            root.optJSONObject("assetData")?.optString("audioInfo") ?: ""
        } else ""
        // The item's own Spanish audio wins over any match. A match is returned only if its audio
        // is Spanish too.
        val resolved = when {
            hasSpanishAudio(item2Audio) -> {
                // When the alias is empty, the item's own name is normalized instead.
                val nameBase = item2Name.ifEmpty { item.name }
                val cleanAlias =
                    nameBase.replace(seasonSuffixRegex, " T$1")
                item.copy(name = cleanAlias.replace(tempSeasonTitleRegex, " T$1"))
            }
            match != null && hasSpanishAudio(matchAudio) -> match
            else -> null
        }
        Log.i(
            "RangerStream",
            "curada '${item.name}' audio='$item2Audio' | es='${match?.name}' audio='$matchAudio' → ${resolved?.name ?: "FUERA"}",
        )
        return resolved
    }

    private fun curatedTitle(name: String): String {
        return when (name.lowercase()) {
            "disney series" -> AppLanguage.str(R.string.data_curated_disney_series)
            "disney movie" -> AppLanguage.str(R.string.data_curated_disney_movies)
            "netflix series" -> AppLanguage.str(R.string.data_curated_netflix_series)
            "netflix movie" -> AppLanguage.str(R.string.data_curated_netflix_movies)
            "2026 peliculas teatrales", "2026 películas teatrales" ->
                AppLanguage.str(R.string.data_curated_cinema_2026)
            "dramas clasificados top15" -> top15SeriesTitle()
            "películas top15 clasificadas", "peliculas top15 clasificadas" ->
                AppLanguage.str(R.string.data_curated_top15_movies)
            else -> name
        }
    }

    private fun top15SeriesTitle(): String =
        AppLanguage.str(R.string.data_curated_top15_series)
}
