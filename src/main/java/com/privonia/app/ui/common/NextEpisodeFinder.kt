/*
 * Finds the next or previous episode of a series, the season an episode is in, and the season and
 * episode lists of a series. Each call first checks the id prefix and routes to
 * LaMovieStreamRepository or PocketStreamRepository; any other id is read as JSON from
 * SlbApi.getItemData. All public calls switch to Dispatchers.IO, and the guarded paths return null
 * or an empty list instead of throwing. On the JSON path, seasons come from "sameSeasonSeriesList"
 * and episodes from "simpleProgramList". seasonsOf builds the SeasonRef values that episodesOf
 * takes back; for prefixed sources the SeasonRef id is the series id plus "#" and the season
 * number.
 */
package com.privonia.app.ui.common

import android.util.Log
import com.privonia.data.api.SlbApi
import com.privonia.data.repository.LaMovieStreamRepository
import com.privonia.data.repository.PocketCatalog
import com.privonia.data.repository.PocketStreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Localiza el episodio vecino (siguiente o anterior), la temporada de un episodio y
 * las listas de temporadas y episodios de una serie. Los ids llevan el prefijo de su
 * fuente (laMovie, pocket); el resto se resuelve con getItemData.
 */
object NextEpisodeFinder {

    /**
     * Next episode: the shared search with step +1, which may cross into the following season.
     */
    suspend fun find(seriesId: String, programId: String): NextEpisode? = neighbor(seriesId, programId, +1)

    /** Episodio inmediatamente anterior en el orden lineal (cruza el cambio de temporada). */
    suspend fun findPrevious(seriesId: String, programId: String): NextEpisode? = neighbor(seriesId, programId, -1)

    /**
     * step is +1 or -1. The result is the episode beside programId in season order, skipping
     * seasons that have no episodes; null if there is none or a lookup fails.
     */
    private suspend fun neighbor(seriesId: String, programId: String, step: Int): NextEpisode? = withContext(Dispatchers.IO) {
        // Empty ids return null before any network call.
        if (seriesId.isEmpty() || programId.isEmpty()) return@withContext null

        // Los ids llevan el prefijo de su fuente: se enruta al repo de cada una.
        if (LaMovieStreamRepository.isLaMoviePlayCode(seriesId)) return@withContext laMovieNeighbor(seriesId, programId, step)
        if (PocketStreamRepository.isPocketPlayCode(seriesId)) return@withContext pocketNeighbor(seriesId, programId, step)

        // Here seriesId is a plain content id; if its asset can't be fetched there is nothing to
        // search.
        val asset = asset(seriesId) ?: return@withContext null

        // Cache de episodios por temporada y el orden real de las temporadas.
        val cache = HashMap<String, List<Ep>>().apply { put(seriesId, episodes(asset)) }
        // Seasons listed in the asset; entries without a contentId are skipped, and a missing
        // seasonNumber reads as 0.
        val seasons = ArrayList<Season>()
        val sameSeason = asset.optJSONArray("sameSeasonSeriesList")
        for (i in 0 until (sameSeason?.length() ?: 0)) {
            val o = sameSeason?.optJSONObject(i) ?: continue
            val cid = o.optString("contentId")
            if (cid.isNotEmpty()) seasons += Season(cid, o.optInt("seasonNumber"))
        }
        // If the series id is not among the listed seasons, it is put first as season 1. For
        // example, a list with only seasons 2 and 3 becomes 1, 2, 3.
        if (seasons.none { it.contentId == seriesId }) seasons.add(0, Season(seriesId, 1))
        // sortBy is stable, so seasons with equal numbers keep their list order.
        if (seasons.size > 1) seasons.sortBy { it.number }

        // Episodios de una temporada (carga perezosa con caché).
        suspend fun episodesOf(s: Season): List<Ep> = cache.getOrPut(s.contentId) {
            // A failed fetch stores an empty list in the cache, so that season is skipped and not
            // fetched again during this call.
            val a = asset(s.contentId) ?: return@getOrPut emptyList()
            episodes(a)
        }

        // Searches the seasons in order, loading each one only when needed, until programId is
        // found. If no season contains it, the result is null, and by then every season may have
        // been fetched.
        var si = 0; var season = seasons.first(); var eps = episodesOf(season)
        var ei = eps.indexOfFirst { it.contentId == programId }
        while (ei < 0) {
            si++
            if (si >= seasons.size) return@withContext null
            season = seasons[si]; eps = episodesOf(season)
            ei = eps.indexOfFirst { it.contentId == programId }
        }

        // ¿Hay episodio adyacente en la misma temporada?
        eps.getOrNull(ei + step)?.let {
            // The neighbour in the same season wins; the season number comes from Season and the
            // episode number from Ep.
            return@withContext NextEpisode(it.contentId, it.name, season.number, it.number)
        }
        // No: cruza a la temporada vecina en el sentido pedido (sig → primera, ant → última).
        var ti = si + step
        // Crosses seasons in the direction of step. Example: at the last episode of season 2 with
        // step +1 and an empty season 3, the result is the first episode of season 4.
        while (ti in seasons.indices) {
            val s = seasons[ti]; val se = episodesOf(s)
            // Going forward takes the first episode of the new season; going back takes its last.
            val e = if (step > 0) se.firstOrNull() else se.lastOrNull()
            if (e != null) return@withContext NextEpisode(e.contentId, e.name, s.number, e.number)
            ti += step
        }
        // Reached when programId sits at the first or last end of the whole series.
        null
    }

    /** Temporada del episodio y número total de temporadas; null si la serie tiene menos de dos. */
    suspend fun seasonOf(seriesId: String, programId: String): Pair<Int, Int>? = withContext(Dispatchers.IO) {
        // Returns (season of the episode, count of seasons), or null when there are fewer than two
        // seasons or the episode is not found.
        if (seriesId.isEmpty() || programId.isEmpty()) return@withContext null

        if (LaMovieStreamRepository.isLaMoviePlayCode(seriesId)) {
            val spot = laMovieSpot(seriesId, programId) ?: return@withContext null
            // For prefixed sources, the spot from the repository supplies both the season and the
            // season list.
            return@withContext if (spot.seasons.size >= 2) spot.season to spot.seasons.size else null
        }
        if (PocketStreamRepository.isPocketPlayCode(seriesId)) {
            val spot = pocketSpot(seriesId, programId) ?: return@withContext null
            return@withContext if (spot.seasons.size >= 2) spot.season to spot.seasons.size else null
        }

        val asset = asset(seriesId) ?: return@withContext null
        val seasons = ArrayList<Season>()
        val sameSeason = asset.optJSONArray("sameSeasonSeriesList")
        for (i in 0 until (sameSeason?.length() ?: 0)) {
            val o = sameSeason?.optJSONObject(i) ?: continue
            val cid = o.optString("contentId")
            if (cid.isNotEmpty()) seasons += Season(cid, o.optInt("seasonNumber"))
        }
        // Unlike neighbor, the series' own id is not added here, so the total counts only the
        // listed seasons.
        if (seasons.size >= 2) {
            for (s in seasons.sortedBy { it.number }) {
                // Reuses the asset already fetched for the series; a season whose fetch fails is
                // skipped.
                val a = if (s.contentId == seriesId) asset else (asset(s.contentId) ?: continue)
                // Seasons are checked in number order. Example: an episode in the second of three
                // seasons numbered 1, 2, 3 gives (2, 3).
                if (episodes(a).any { it.contentId == programId }) return@withContext s.number to seasons.size
            }
        }
        null
    }

    /** Las temporadas de la serie (ordenadas por número), sin episodios todavía. */
    suspend fun seasonsOf(seriesId: String): List<SeasonRef> = withContext(Dispatchers.IO) {
        if (seriesId.isEmpty()) return@withContext emptyList()

        if (LaMovieStreamRepository.isLaMoviePlayCode(seriesId)) {
            // Asks for season 1 only to learn the list of season numbers; an empty list counts as
            // a single season 1.
            val eps = runCatching { LaMovieStreamRepository.episodes(LaMovieStreamRepository.postIdOf(seriesId), 1) }.getOrNull()
                ?: return@withContext emptyList()
            val nums = eps.seasons.ifEmpty { listOf(1) }
            // The id "<series>#<n>" is what episodesOf splits again to find the show and the
            // season.
            return@withContext nums.sorted().map { SeasonRef("$seriesId#$it", it) }
        }
        if (PocketStreamRepository.isPocketPlayCode(seriesId)) {
            // The keys of the season-to-episodes map are the season numbers.
            val map = runCatching { PocketStreamRepository.seasonEpisodes(PocketCatalog.keyIdOf(seriesId)) }.getOrNull()
                ?: return@withContext emptyList()
            return@withContext map.keys.sorted().map { SeasonRef("$seriesId#$it", it) }
        }

        val asset = asset(seriesId) ?: return@withContext emptyList()
        val out = ArrayList<SeasonRef>()
        val sameSeason = asset.optJSONArray("sameSeasonSeriesList")
        for (i in 0 until (sameSeason?.length() ?: 0)) {
            val o = sameSeason?.optJSONObject(i) ?: continue
            val cid = o.optString("contentId")
            if (cid.isNotEmpty()) out += SeasonRef(cid, o.optInt("seasonNumber"))
        }
        // Same rule as in neighbor: the series id becomes season 1 when it is not listed.
        if (out.none { it.contentId == seriesId }) out.add(0, SeasonRef(seriesId, 1))
        out.sortedBy { it.number }
    }

    /** Los episodios de una temporada. */
    suspend fun episodesOf(season: SeasonRef): List<EpisodeItem> = withContext(Dispatchers.IO) {
        if (LaMovieStreamRepository.isLaMoviePlayCode(season.contentId)) {
            // Removes the "#n" suffix added by seasonsOf; the season itself comes from
            // season.number.
            val showUrl = season.contentId.substringBefore('#')
            val list = runCatching {
                LaMovieStreamRepository.episodes(LaMovieStreamRepository.postIdOf(showUrl), season.number).episodes
            }.getOrNull() ?: return@withContext emptyList()
            return@withContext list.map {
                // Episode ids get the "lamovie~" prefix, which the neighbour and season lookups
                // check for.
                EpisodeItem("lamovie~${it.id}", it.name, season.number, it.number, parseDurationMs(it.duration), it.still)
            }
        }
        if (PocketStreamRepository.isPocketPlayCode(season.contentId)) {
            val key = season.contentId.substringBefore('#')
            // A missing season key or a failed call gives an empty list; Pocket episodes get
            // duration 0.
            val list = runCatching { PocketStreamRepository.seasonEpisodes(PocketCatalog.keyIdOf(key))[season.number] }
                .getOrNull() ?: emptyList()
            return@withContext list.map {
                EpisodeItem("pocket~${it.id}", it.name, season.number, it.number, 0L, it.still)
            }
        }

        // On this path season.contentId is itself a content id for getItemData.
        val asset = asset(season.contentId) ?: return@withContext emptyList()
        // Miniaturas por índice: las de escena (stage); el primer póster solo va de
        // reserva si no hay ninguna de escena.
        val thumbUrls = ArrayList<String>()
        var posterPlain = ""
        val posters = asset.optJSONArray("posterList")
        for (i in 0 until (posters?.length() ?: 0)) {
            val p = posters?.optJSONObject(i) ?: continue
            val url = p.optString("fileUrl"); if (url.isEmpty()) continue
            when (p.optString("fileType")) {
                "stage" -> thumbUrls += url
                "poster" -> if (posterPlain.isEmpty()) posterPlain = url
            }
        }
        // The first "poster" image is used only when there is no "stage" image at all.
        if (thumbUrls.isEmpty() && posterPlain.isNotEmpty()) thumbUrls += posterPlain

        val spList = asset.optJSONArray("simpleProgramList")
        // Durations are keyed by contentId, because episodes() reorders the list by number.
        val durationsMs = HashMap<String, Long>()    // contentId -> duración ms
        for (i in 0 until (spList?.length() ?: 0)) {
            val o = spList?.optJSONObject(i) ?: continue
            durationsMs[o.optString("contentId")] = parseDurationMs(o.optString("duration"))
        }
        val eps = episodes(asset)
        // Thumbnails repeat by position: with 3 thumbnails, episodes 0 to 4 get images 0, 1, 2, 0,
        // 1. coerceAtLeast(1) keeps the modulo off zero when there are no thumbnails, and
        // getOrNull then gives "".
        eps.mapIndexed { i, ep -> EpisodeItem(ep.contentId, ep.name, season.number, ep.number, durationsMs[ep.contentId] ?: 0L, thumbUrls.getOrNull(i % thumbUrls.size.coerceAtLeast(1)) ?: "") }
    }

    /**
     * Reads colon-separated fields as base-60 digits. Example: "1:02:03" is (1*60+2)*60+3 = 3723
     * s, which gives 3723000 ms. A value with no numeric field gives 0.
     */
    private fun parseDurationMs(s: String): Long {
        val parts = s.trim().split(":").mapNotNull { it.toLongOrNull() }
        if (parts.isEmpty()) return 0L
        var seconds = 0L
        for (p in parts) seconds = seconds * 60 + p
        return seconds * 1000
    }

    // ----------------- laMovie: localizar episodio adyacente -----------------

    /** El spot del episodio actual en laMovie; null si no es de laMovie o si falla. */
    private suspend fun laMovieSpot(seriesId: String, programId: String): LaMovieStreamRepository.EpisodeSpot? {
        // The episode id must also carry the laMovie prefix, otherwise there is no spot.
        if (!LaMovieStreamRepository.isLaMoviePlayCode(programId)) return null
        return runCatching {
            LaMovieStreamRepository.locate(
                LaMovieStreamRepository.postIdOf(seriesId),
                LaMovieStreamRepository.postIdOf(programId),
            )
        }.getOrNull()
    }

    /**
     * Episodio adyacente en laMovie. Recorre la lista lineal de episodios de la
     * temporada y, al salirse por un extremo, cruza a la temporada vecina (sig → primer
     * episodio; ant → ÚLTIMO episodio de la temporada anterior). Resultado como
     * contentId con prefijo "lamovie~".
     */
    private suspend fun laMovieNeighbor(seriesId: String, programId: String, step: Int): NextEpisode? {
        // The spot gives the current season, the episode's index in that season's list, and the
        // list of season numbers.
        val spot = laMovieSpot(seriesId, programId) ?: return null

        // ¿Hay episodio adyacente en la misma temporada?
        spot.episodes.getOrNull(spot.index + step)?.let {
            return NextEpisode("lamovie~${it.id}", it.name, spot.season, it.number)
        }
        // No: cruza a la temporada vecina en el sentido pedido.
        var ti = spot.seasons.indexOf(spot.season) + step
        while (ti in spot.seasons.indices) {
            val s = spot.seasons[ti]
            // Each candidate season is fetched on its own; a failure counts as empty, so that
            // season is skipped.
            val eps = runCatching { LaMovieStreamRepository.episodes(LaMovieStreamRepository.postIdOf(seriesId), s).episodes }
                .getOrNull().orEmpty()
            val e = if (step > 0) eps.firstOrNull() else eps.lastOrNull()
            if (e != null) return NextEpisode("lamovie~${e.id}", e.name, s, e.number)
            ti += step
        }
        return null
    }

    // ----------------- pocket: localizar episodio adyacente ----------------

    private suspend fun pocketSpot(seriesId: String, programId: String): PocketStreamRepository.Spot? {
        if (!PocketStreamRepository.isPocketPlayCode(programId)) return null
        // Pocket repository calls take the episode id without its "pocket~" prefix.
        return runCatching { PocketStreamRepository.locate(PocketCatalog.keyIdOf(seriesId), programId.removePrefix("pocket~")) }.getOrNull()
    }

    /**
     * Same steps as laMovieNeighbor, with the Pocket repository and the "pocket~" prefix.
     */
    private suspend fun pocketNeighbor(seriesId: String, programId: String, step: Int): NextEpisode? {
        val spot = pocketSpot(seriesId, programId) ?: return null
        spot.episodes.getOrNull(spot.index + step)?.let {
            return NextEpisode("pocket~${it.id}", it.name, spot.season, it.number)
        }
        var ti = spot.seasons.indexOf(spot.season) + step
        while (ti in spot.seasons.indices) {
            val s = spot.seasons[ti]
            // The whole season map is requested again for each candidate season, and only season s
            // is used from it.
            val eps = runCatching { PocketStreamRepository.seasonEpisodes(PocketCatalog.keyIdOf(seriesId))[s] }
                .getOrNull().orEmpty()
            val e = if (step > 0) eps.firstOrNull() else eps.lastOrNull()
            if (e != null) return NextEpisode("pocket~${e.id}", e.name, s, e.number)
            ti += step
        }
        return null
    }

    /**
     * A season of the getItemData path: its content id and its seasonNumber.
     */
    private class Season(val contentId: String, val number: Int)
    /**
     * number is seriesNumber, or the position in the list when seriesNumber is missing or 0 or
     * less.
     */
    private class Ep(val contentId: String, val name: String, val number: Int)

    /**
     * Accepts assetData either at the root or nested under "data".
     */
    private suspend fun asset(contentId: String): JSONObject? = try {
        val root = SlbApi.getItemData(contentId, "0")
        root.optJSONObject("assetData") ?: root.optJSONObject("data")?.optJSONObject("assetData")
    } catch (t: Throwable) {
        // Any failure is logged and turned into null, so callers treat it as a missing asset.
        Log.i("RangerStream", "siguiente episodio: getItemData '$contentId' falló: $t")
        null
    }

    /**
     * Entries without a contentId are dropped. With seriesNumber missing, the entry at index 2
     * gets number 3.
     */
    private fun episodes(asset: JSONObject): List<Ep> {
        val arr = asset.optJSONArray("simpleProgramList") ?: return emptyList()
        val out = ArrayList<Ep>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val cid = o.optString("contentId")
            if (cid.isEmpty()) continue
            val name = o.optString("name")
            val ep = o.optInt("seriesNumber").let { if (it > 0) it else i + 1 }
            out += Ep(cid, name, ep)
        }
        // The list is sorted by episode number, so list index and neighbour order follow episode
        // numbers, not the JSON order.
        return out.sortedBy { it.number }
    }
}
