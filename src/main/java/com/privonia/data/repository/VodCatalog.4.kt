package com.privonia.data.repository

import android.util.Log
import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import org.json.JSONObject

@Singleton
class VodCatalog {
    private val sections = MutableStateFlow<List<VodSection>>(emptyList())
    // Estado de paginación por columna; observePaging lo combina con las secciones.
    internal val paging = MutableStateFlow<Map<String, PagingState>>(emptyMap())
    private val options = MutableStateFlow<FilterOptions?>(null)
    suspend fun loadOptions() {
        // Options are cached after the first success; on failure they stay null, so the next call
        // tries again.
        if (options.value != null) return
        try {
            val f = SlbApi.filterGenre()
            options.value = FilterOptions(
                optionStrings(f, "tags"),
                optionStrings(f, "originalCountry"),
                optionStrings(f, "year")
            )
            Log.i("RangerStream", "años del filtro: ${optionStrings(f, "year").joinToString()}")
        } catch (t: Throwable) {
            Log.i("RangerStream", "filterGenre falló: $t")
        }
    }
    /** Saca los `value` (o `key` si falta) de una lista de opciones `[{key,value},...]`. */
    private fun optionStrings(json: JSONObject, key: String): List<String> {
        val out = mutableListOf<String>()
        val arr = json.optJSONArray(key) ?: return out
        for (i in 0 until arr.length()) {
            // Object entries prefer a non-empty "value" and fall back to "key"; plain entries are
            // read as strings, and empty results are dropped.
            val s = arr.optJSONObject(i)?.let { o ->
                o.optString("value").ifEmpty { o.optString("key") }
            } ?: arr.optString(i)
            if (s!!.isNotEmpty()) out += s
        }
        return out
    }

    private val lamovie = MutableStateFlow<List<VodItem>>(emptyList())
    private val filmapp = MutableStateFlow<List<VodSection>>(emptyList())
    private val pocket = MutableStateFlow<List<VodItem>>(emptyList())
    private var loaded = false
    private var loadedAt = 0L
    private var sweeping = false

    private val sweepingCols = mutableSetOf<Int>()
    private val loggedRaw = mutableSetOf<String>()
    fun observe(): Flow<List<VodSection>> = combine(sections, lamovie, filmapp, pocket, paging) { s, added, fa, pk, pg -> mergeFilmapp(mergePocket(mergeLaMovie(s, pg), pk, pg), fa) }

    /**
     * Flujo con el estado de paginación de cada columna: a su totalSize le
     * suma los items LaMovie/FilmApp/Pocket que el merge añade a esa fila.
     */
    fun observePaging(): Flow<Map<String, PagingState>> =
        combine(paging, sections, lamovie, filmapp, pocket) { pg, secs, added, fa, pk ->
            val merged = mergeFilmapp(mergePocket(mergeLaMovie(secs, null), pk, null), fa)
            // Counts, per column title, the LaMovie, FilmApp and Pocket items that the merge added
            // on top of the base sections.
            val extraByCol = merged.associate { c -> c.title to c.items.count { LaMovieCatalog.isLaMoviePlayCode(it.contentId) || FilmAppCatalog.isFilmAppPlayCode(it.contentId) || PocketCatalog.isPocketPlayCode(it.contentId) } }
            pg.mapValues { (title, st) ->
                val extra = extraByCol[title] ?: 0
                // A totalSize of zero is left unchanged; extras are only added to a known,
                // positive total.
                if (extra > 0 && st.totalSize > 0) st.copy(totalSize = st.totalSize + extra) else st
            }
        }

    suspend fun items(): List<VodItem> {
        load()
        val mergedItems = mergeFilmapp(mergePocket(mergeLaMovie(sections.value, null), pocket.value, null), filmapp.value)
            .flatMap { it.items }
            .distinctBy { it.contentId }
        return mergedItems
    }

    suspend fun item(contentId: String): VodItem? {
        load()
        // Lookup order is base sections, then LaMovie, Pocket and finally FilmApp.
        val inSections = sections.value.flatMap { it.items }.find { it.contentId == contentId }
        if (inSections != null) return inSections
        lamovieCatalog.item(contentId)?.let { return it }
        pocketCatalog.item(contentId)?.let { return it }
        return filmappCatalog.allItems().find { it.contentId == contentId }
    }

    suspend fun refresh() {
        loaded = false
        loggedRaw.clear()
        load()
    }

    /**
     * Recarga el catálogo (sin resembrar) solo si ya estaba cargado y la
     * carga tiene al menos maxAgeMs; si no, no hace nada.
     */
    suspend fun refreshIfStale(maxAgeMs: Long = 3 * 60 * 60 * 1000L) {
        if (!loaded) return
        val age = System.currentTimeMillis() - loadedAt
        if (age < maxAgeMs) return
        Log.i("RangerStream", "catálogo viejo (>${maxAgeMs / 60000} min) → refresco")
        loaded = false
        load(false)
    }

    /**
     * Refresco forzado que ESPERA a que el paginado en segundo plano se
     * asiente (sweeping/sweepingCols→∅) antes de volver.
     */
    suspend fun refreshNow() {
        // A zero max age forces a reload whenever the catalog is already loaded; before the first
        // load it returns without doing anything.
        refreshIfStale(0)
        // Polls every 500 ms until no sweep flag or column remains, with no upper bound on the
        // wait.
        kotlinx.coroutines.delay(500)   // deja que arranque el barrido en segundo plano
        // espera a que el paginado termine (sin tope)
        while (sweeping || sweepingCols.isNotEmpty()) kotlinx.coroutines.delay(500)
    }

}
