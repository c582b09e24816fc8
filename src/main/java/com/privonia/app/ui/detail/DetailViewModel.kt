package com.privonia.app.ui.detail

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privonia.app.R
import com.privonia.app.ui.common.FavoriteStore
import com.privonia.app.ui.common.FilterLabels
import com.privonia.app.ui.common.ResumeStore
import com.privonia.data.api.SlbApi
import com.privonia.data.repository.LaMovieStreamRepository
import com.privonia.data.repository.PocketCatalog
import com.privonia.data.repository.PocketStreamRepository
import com.privonia.data.repository.VodCatalog
import com.privonia.data.seed.VodItem
import com.privonia.domain.i18n.AppLanguage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Ficha de un título con sus temporadas y episodios.
 */
@HiltViewModel
class DetailViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val vodCatalog: VodCatalog,
    private val favoriteStore: FavoriteStore,
    private val resumeStore: ResumeStore,
) : ViewModel() {

    /**
     * A missing argument leaves an empty id, which is used as-is for lookups.
     */
    private val contentId: String = savedState["contentId"] ?: ""

    val item = MutableStateFlow<VodItem?>(null)
    val related = MutableStateFlow<List<VodItem>>(emptyList())
    val isFavorite = MutableStateFlow(false)
    val episodes = MutableStateFlow<List<VodEpisode>>(emptyList())
    val seasons = MutableStateFlow<List<VodSeason>>(emptyList())

    /** Temporada cuyos episodios se muestran. */
    val activeSeason = MutableStateFlow(0)

    /** Datos completos del asset. */
    val detail = MutableStateFlow<DetailInfo?>(null)

    /** Si ya se aplicó la última temporada vista por el usuario. */
    private var lastSeasonApplied = false

    /** Etiqueta del episodio: con la temporada activa si hay varias, solo el número si no. */
    fun episodeTag(number: Int): String = if (seasons.value.size > 1) {
        AppLanguage.str(R.string.season_episode_tag, activeSeason.value, number)
    } else {
        AppLanguage.str(R.string.episode_tag, number)
    }

    init {
        viewModelScope.launch {
            // The catalog must be loaded before the flows are read with first().
            vodCatalog.load()
            (vodCatalog.observeCurated().first() + vodCatalog.observe().first())
                .findSectionItem(contentId, item, related)
            isFavorite.value = favoriteStore.isFavorite(contentId)

            // This can set item for LaMovie and Pocket codes, so the genre lookup below must come
            // after it.
            loadEpisodes(contentId)

            // Relacionados por género sobre el catálogo completo.
            item.value?.let { current ->
                val catalog = vodCatalog.observe().first()
                val recommended = relatedByGenre(catalog, current)
                // An empty genre match keeps the list set by findSectionItem.
                if (recommended.isNotEmpty()) related.value = recommended
            }
        }
    }

    /**
     * Carga la ficha y los episodios de [assetContentId]: por LaMovie, por Pocket o por
     * getItemData con hasta 3 intentos y espera creciente entre ellos.
     */
    private suspend fun loadEpisodes(assetContentId: String) {
        // Código de LaMovie: ficha desde el catálogo y episodios por temporada.
        if (LaMovieStreamRepository.isLaMoviePlayCode(assetContentId)) {
            if (item.value == null) item.value = vodCatalog.item(assetContentId)
            item.value?.let { v -> detail.value = DetailInfo(
                v.alias, v.year, v.duration,
                v.countryRaw.split(",").map { it.trim() }.filter { it.isNotBlank() }
                    .map { FilterLabels.country(it) },
                "", "", "", "",
                v.score, "0", "0",
                v.director,
                v.actors.split(",").map { it.trim() }.filter { it.isNotBlank() }
                    .take(6).joinToString(", "),
            ) }
            // Las películas no tienen episodios.
            val isMovie = item.value?.let { it.contentType == "movie" || it.programType == "movie" } == true
            if (isMovie) return
            // Id del contenido con el que se piden los episodios.
            val byApi = item.value?.contentId ?: assetContentId
            // 0 means no season chosen yet; LaMovie seasons start at 1.
            val seasonNo = activeSeason.value.takeIf { it > 0 } ?: 1
            // Un fallo o una lista vacía se reintenta una vez tras 1,5 s.
            val found = runCatching { LaMovieStreamRepository.episodes(LaMovieStreamRepository.postIdOf(byApi), seasonNo) }.getOrNull()
                ?.takeIf { !it.episodes.isNullOrEmpty() }
                ?: run { delay(1500); runCatching { LaMovieStreamRepository.episodes(LaMovieStreamRepository.postIdOf(byApi), seasonNo) }.getOrNull() }
            Log.i("RangerStream", "LaMovie episodios $byApi T$seasonNo: ${found?.episodes?.size ?: "falló"} (type=${item.value?.contentType})")
            // The second attempt's result is not filtered, so an empty list is dropped here and
            // the previous episodes stay.
            found?.takeIf { it.episodes.isNotEmpty() }?.let { sp ->
                val nums = sp.seasons.ifEmpty { listOf(seasonNo) }
                seasons.value = nums.sorted().map { VodSeason(byApi, it) }
                activeSeason.value = seasonNo
                episodes.value = sp.episodes.map {
                    VodEpisode("lamovie~${it.id}", it.name, it.number, it.duration)
                }
            }
            return
        }

        // Código del catálogo Pocket: mismo esquema, con las temporadas que devuelve Pocket.
        if (PocketStreamRepository.isPocketPlayCode(assetContentId)) {
            if (item.value == null) item.value = vodCatalog.item(assetContentId)
            item.value?.let { v -> detail.value = DetailInfo(
                v.alias, v.year, v.duration,
                v.countryRaw.split(",").map { it.trim() }.filter { it.isNotBlank() }
                    .map { FilterLabels.country(it) },
                "", "", "", "",
                v.score, "0", "0",
                v.director,
                v.actors.split(",").map { it.trim() }.filter { it.isNotBlank() }
                    .take(6).joinToString(", "),
            ) }
            val isMovie = item.value?.let { it.contentType == "movie" || it.programType == "movie" } == true
            if (isMovie) return
            // Id base con el que se piden las temporadas.
            val byTmdb = item.value?.contentId ?: assetContentId
            val baseId = PocketCatalog.keyIdOf(byTmdb)
            val episodesById = runCatching { PocketStreamRepository.seasonEpisodes(baseId) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?: run { delay(1500); runCatching { PocketStreamRepository.seasonEpisodes(baseId) }.getOrNull() }
            Log.i("RangerStream", "Pocket episodios $byTmdb: ${episodesById?.values?.sumOf { it.size } ?: "falló"} (type=${item.value?.contentType})")
            if (!episodesById.isNullOrEmpty()) {
                val keys = episodesById.keys.sorted()
                // Keeps the active season if Pocket returned it, otherwise the lowest one. keys is
                // non-empty because of the check above.
                val target = activeSeason.value.takeIf { it > 0 && it in keys } ?: keys.first()
                seasons.value = keys.map { VodSeason(byTmdb, it) }
                activeSeason.value = target
                episodes.value = episodesById[target].orEmpty().map {
                    VodEpisode("pocket~${it.id}", it.name, it.number, "")
                }
            }
            return
        }

        // Tipo para getItemData: el del ítem si es "0", "1" o "2"; si no, "2".
        val forType = item.value?.contentType?.takeIf { it in setOf("0", "1", "2") } ?: "2"
        // repeat is inline, so the return in onSuccess leaves loadEpisodes itself. Waits are 1.5 s
        // after the first failure and 3 s after the second, with none after the third.
        repeat(3) { attempt ->
            runCatching { loadEpisodesOnce(assetContentId, forType) }
                .onSuccess { return }
                .onFailure {
                    Log.i("RangerStream", "getItemData falló (intento ${attempt + 1}/3): $it")
                    if (attempt < 2) delay(1500L * (attempt + 1))
                }
        }
        Log.i("RangerStream", "getItemData falló (sin episodios) tras 3 intentos")
    }

    /** Las temporadas las da `sameSeasonSeriesList`; los episodios, `simpleProgramList`. */
    private suspend fun loadEpisodesOnce(assetContentId: String, forType: String) {
        val root = SlbApi.getItemData(assetContentId, forType)
        // assetData may sit at the top level or under data. Without it, error() throws and the
        // caller spends a retry.
        val asset = root.optJSONObject("assetData")
            ?: root.optJSONObject("data")?.optJSONObject("assetData")
            ?: error("getItemData sin assetData")
        // Asset en crudo, recortado a 2500 caracteres.
        Log.i("RangerStream", "getItemData asset RAW: ${asset.toString().take(2500)}")
        // The catalog item is replaced by the mapped asset only when it has no poster. The copy
        // below then fills in text fields.
        if (item.value?.posterUrl.isNullOrEmpty()) item.value = vodCatalog.mapAsset(asset)
        // Completa el ítem con los metadatos del asset.
        item.value = item.value?.copy(
            description = asset.optString("description").ifEmpty { item.value?.description ?: "" },
            year = asset.optString("releaseTime").take(4)
                .filter { it.isDigit() }.ifEmpty { item.value?.year ?: "" },
            alias = asset.optString("alias").ifEmpty { item.value?.alias ?: "" },
            programType = asset.optString("programType").ifEmpty { item.value?.programType ?: "" },
        )
        // Ficha completa desde el asset.
        detail.value = DetailInfo(
            asset.optString("alias"),
            asset.optString("releaseTime"),
            asset.optString("duration"),
            asset.optString("originalCountry").split(",").map { it.trim() }
                .filter { it.isNotBlank() }.map { FilterLabels.country(it) },
            asset.optString("language"),
            asset.optString("audioInfo").split(",").map { it.trim() }
                .filter { it.isNotBlank() }.map { audioLabel(it) }.joinToString(", "),
            asset.optString("subsInfo").split(",").map { it.trim() }
                .filter { it.isNotBlank() }.map { audioLabel(it) }.joinToString(", "),
            asset.optString("keyWords").takeIf { it.startsWith("tt") } ?: "",
            asset.optDouble("score").takeIf { it > 0 }
                ?.let { "%.1f".format(it) } ?: "",
            asset.optString("subscribeNum", "0"),
            asset.optString("loveCount", "0"),
            asset.optString("director").split(",").map { it.trim() }
                .filter { it.isNotBlank() }.joinToString(", "),
            asset.optString("actorDisplay").split(",").map { it.trim() }
                .filter { it.isNotBlank() }.take(6).joinToString(", "),
        )
        val seasonList = mutableListOf<VodSeason>()
        val seasonsJson = asset.optJSONArray("sameSeasonSeriesList")
        for (i in 0 until (seasonsJson?.length() ?: 0)) {
            val s = seasonsJson?.optJSONObject(i) ?: continue
            val id = s.optString("contentId")
            if (id.isNotEmpty()) seasonList += VodSeason(id, s.optInt("seasonNumber"))
        }
        // Temporada del asset pedido; la ficha principal sin entrada propia cuenta como temporada 1.
        val season = seasonList.firstOrNull { it.contentId == assetContentId }
            ?: if (assetContentId == contentId) VodSeason(assetContentId, 1).also { seasonList.add(0, it) } else null
        // An unlisted, non-main asset is treated as season 1.
        val seasonNumber = season?.number ?: 1
        val episodesJson = asset.optJSONArray("simpleProgramList")
        val episodeList = buildList {
            for (i in 0 until (episodesJson?.length() ?: 0)) {
                val ep = episodesJson?.optJSONObject(i) ?: continue
                val id = ep.optString("contentId").takeIf { it.isNotEmpty() } ?: continue
                // A missing or zero seriesNumber falls back to the 1-based position, so the third
                // entry becomes episode 3.
                val number = ep.optInt("seriesNumber").takeIf { it > 0 } ?: (i + 1)
                add(VodEpisode(id, ep.optString("name"), number, ep.optString("duration")))
            }
        }
        // Temporadas y episodios se actualizan por separado: una respuesta sin episodios
        // no borra los ya cargados.
        if (seasonList.isNotEmpty()) seasons.value = seasonList.sortedBy { it.number }
        // activeSeason only moves when episodes arrived, so an empty reply leaves the previous
        // season and list on screen.
        if (episodeList.isNotEmpty()) {
            episodes.value = episodeList.sortedBy { it.number }
            activeSeason.value = seasonNumber
            // La última temporada vista se aplica una sola vez.
            if (!lastSeasonApplied) {
                // Set before checking the resume store, so only the first load that yields
                // episodes can jump to the last watched season, even if the jump is not taken.
                lastSeasonApplied = true
                val last = resumeStore.lastSeasonOf(contentId)
                if (last > 0 && last != seasonNumber && seasons.value.any { it.number == last }) {
                    // This runs in a new coroutine. activeSeason already equals seasonNumber and
                    // differs from last, so selectSeason does not return early.
                    viewModelScope.launch { selectSeason(last) }
                }
            }
            Log.i("RangerStream", "getItemData '$assetContentId': ${episodeList.size} episodios, temporada $seasonNumber, ${seasonList.size} temporadas de '${item.value?.name ?: assetContentId}'")
        } else {
            // Sin episodios en la ficha principal: cargar otra temporada de la lista.
            if (assetContentId == contentId) seasonList.firstOrNull { it.contentId != assetContentId }?.let { s ->
                Log.i("RangerStream", "serie sin episodios → cargando temporada ${s.number} (${s.contentId})")
                // With no episodes for the main title, this loads the first listed season other
                // than the requested one, through the same retrying path.
                loadEpisodes(s.contentId)
            }
        }
    }

    /**
     * Cambia a la temporada [number] y carga sus episodios.
     */
    fun selectSeason(number: Int) {
        // Selecting the shown season does nothing. Otherwise activeSeason moves at once while the
        // old episodes stay until the load ends.
        if (number == activeSeason.value) return
        val season = seasons.value.firstOrNull { it.number == number } ?: return
        activeSeason.value = number
        viewModelScope.launch { loadEpisodes(season.contentId) }
    }

    /**
     * Último episodio con más de 5 s vistos, o el propio título si no hay episodios.
     */
    fun resumeTarget(): String? {
        val list = episodes.value
        // Positions are in milliseconds, so 5000 means more than 5 s watched. With no episodes,
        // the title itself is checked.
        if (list.isEmpty()) return if (resumeStore.positionOf(contentId) > 5000L) contentId else null
        // Episodes are sorted by number, so this picks the highest-numbered one with progress.
        return list.lastOrNull { resumeStore.positionOf(it.contentId) > 5000L }?.contentId
    }

    fun positionOf(id: String): Long = resumeStore.positionOf(id)

    /** Marca el título como visto, o lo desmarca si ya lo estaba. */
    fun toggleSeen() {
        if (resumeStore.watchedFractionOf(contentId) == 1f) resumeStore.clear(contentId)
        else resumeStore.save(contentId, 1L, 1L)   // posición = duración: cuenta como terminado
    }

    fun toggleFavorite() {
        favoriteStore.toggle(contentId)
        // The state is read back from the store instead of negated, so it matches what was stored.
        isFavorite.value = favoriteStore.isFavorite(contentId)
    }
}
