package com.privonia.data.repository

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.Json

@Singleton
class VodCatalog @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }
    private val sections = MutableStateFlow<List<VodSection>>(emptyList())
    private val paging = MutableStateFlow<Map<String, PagingState>>(DEFAULT_COLUMNS.mapValues { PagingState(it.value) })
    private val options = MutableStateFlow<FilterOptions?>(null)
    private val hero = MutableStateFlow<List<BannerItem>>(emptyList())
    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var loaded = false
    private var loadedAt = 0L
    private var portalRetryJob: Job? = null
    private var sweeping = false
    private val sweptByCol = ConcurrentHashMap<Int, List<VodItem>>()
    private val sweepingCols: MutableSet<Int> = Collections.synchronizedSet(HashSet<Int>())
    private val loggedRaw: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /** Equipo justo de memoria: low-RAM, menos de 256 MB de heap o sin ABI de 64 bits. */
    val lowMemory: Boolean by lazy {
        val am = (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
        // True unless the ActivityManager is available, the device is not low-RAM, memoryClass is
        // at least 256 and a 64-bit ABI exists; a missing service counts as low memory.
        !(am != null && !am.isLowRamDevice && am.memoryClass >= 256 && Build.SUPPORTED_64_BIT_ABIS.isNotEmpty())
    }

    @Volatile private var lastSearchEnd = 0L
    private val activeSearches = AtomicInteger(0)
    // Hay una búsqueda en curso o la última terminó hace menos de 3 s.
    private fun searchBusy(): Boolean =
        activeSearches.get() > 0 || System.currentTimeMillis() - lastSearchEnd < 3_000L

    fun observeOptions(): Flow<FilterOptions?> = options

    fun observeHero(): Flow<List<BannerItem>> = hero

    private val heroReady = MutableStateFlow(false)
    fun observeHeroReady(): Flow<Boolean> = heroReady

    private val curated = MutableStateFlow<List<VodSection>>(emptyList())

    /** Columnas por plataforma, intercaladas en las curadas tras Top 15 Series. */
    private val tops = MutableStateFlow<List<VodSection>>(emptyList())
    fun observeCurated(): Flow<List<VodSection>> = combine(curated, tops) { c, t ->
        val top = c.indexOfFirst { it.title == top15SeriesTitle() }
        // Example: rows [A, Top 15 Series, B] put the tops at index 2; with no Top 15 Series and a
        // single row they go at index 1.
        val at = if (top < 0) minOf(2, c.size) else top + 1   // sin Top 15 Series: tras las 2 primeras
        c.take(at) + t + c.drop(at)
    }

    private val lamovie = MutableStateFlow<List<VodItem>>(emptyList())
    private val lamovieCatalog by lazy { LaMovieCatalog(context) }
    private val filmapp = MutableStateFlow<List<VodSection>>(emptyList())
    private val filmappCatalog by lazy { FilmAppCatalog(context) }
    private val pocket = MutableStateFlow<List<VodItem>>(emptyList())
    private val pocketCatalog by lazy { PocketCatalog(context) }

    /** Columnas por plataforma: cache → red. */
    private val platformTops by lazy {
        // Sections or assetLists that are missing contribute nothing, so a page always yields a
        // list.
        com.privonia.data.repository.PlatformTops(
            context,
            searchPage = { wd, pn ->
                SlbApi.searchPage(wd, pn, pageSize = 30)
                    .optJSONArray("sectionList")?.let { sec ->
                        (0 until sec.length()).flatMap { i ->
                            sec.optJSONObject(i)?.optJSONArray("assetList")?.let { parseAssets(it) } ?: emptyList()
                        }
                    } ?: emptyList()
            },
        )
    }
    private val homeCacheFile = File(context.filesDir, "vod_home_cache.json")

    suspend fun loadPlatformTops() {
        tops.value = platformTops.cached()
        // A fresh non-empty cache skips the network; otherwise the cache stays visible until
        // refresh succeeds, and a failed refresh keeps it.
        if (platformTops.isFresh() && tops.value.isNotEmpty()) return   // cache reciente
        try { tops.value = platformTops.refresh() }
        catch (e: Throwable) { Log.i("RangerStream", "tops por plataforma falló: $e") }
    }

    /** Las filas curadas de `masnew_featured`, en su orden de home. */
    suspend fun loadCurated() {
        try {
            // No recommendList leaves the current curated rows unchanged.
            val columns = SlbApi.getNextColumns("masnew_featured", 1, 20)
                .optJSONArray("recommendList") ?: return
            val out = ArrayList<VodSection>()
            for (i in 0 until columns.length()) {
                val c = columns.optJSONObject(i) ?: continue
                // Only names that are exactly one of these platform/kind pairs, ignoring case and
                // outer spaces, are skipped.
                if (Regex("(?i)^(netflix|disney) (movie|series)$").matches(c.optString("name").trim())) continue  // fuera "Netflix/Disney Movie|Series"
                val items = parseAssets(c.optJSONArray("assetList"))
                // Rows with fewer than 4 parsed items are dropped.
                if (items.size >= 4) out += VodSection(curatedTitle(c.optString("name").trim()), items)
            }
            // The raw rows are published first so the home screen fills before localizeCurated
            // returns; its result then replaces them.
            curated.value = out
            Log.i("RangerStream", "filas curadas: ${out.joinToString { "${it.title}(${it.items.size})" }}")
            curated.value = localizeCurated(out)
        } catch (e: Throwable) {
            Log.i("RangerStream", "loadCurated falló: $e")
        }
    }

    private suspend fun localizeCurated(rails: List<VodSection>): List<VodSection> = coroutineScope {
        rails
    }

    /**
     * Example: "eng, SPA" and "en|lat" are true; "spanish" is false because only these exact codes
     * match.
     */
    private fun hasSpanishAudio(s: String): Boolean =
        s.split(",", "|", ";", "/").any { it.trim().lowercase() in setOf("spa", "es", "esp", "es-419", "lat") }

    // true si DOS títulos comparten alguna palabra de ≥4 letras (p.ej. "rainbow","summer","world").
    private fun sharesWord(a: String, b: String): Boolean {
        // Palabras de ≥4 letras/dígitos del título, en minúsculas.
        fun words(s: String): Set<String> = s.lowercase()
            .split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 }.toSet()
        // Example: "Summer Days" and "Endless summer!" share "summer"; three-letter words like
        // "the" never count.
        return words(a).any { it in words(b) }
    }

}
