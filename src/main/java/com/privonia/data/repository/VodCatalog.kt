package com.privonia.data.repository

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.privonia.app.ui.common.EpisodeItem
import com.privonia.app.ui.common.NextEpisode
import com.privonia.app.ui.common.NextEpisodeFinder
import com.privonia.app.ui.common.SeasonRef
import com.privonia.data.R
import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import com.privonia.domain.i18n.AppLanguage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Datastore del catálogo VOD (una sola instancia).
 */
@Singleton
class VodCatalog @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    companion object {
        private const val TAG = "RangerStream"

        // Normaliza "yyyy-MM-dd HH:mm:ss" para comparar como texto.
        internal fun mergeNewestKey(s: String): String = s.replace(' ', 'T')
    }

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }
    private val sections = MutableStateFlow<List<VodSection>>(emptyList())
    // Estado de paginación por columna; observePaging lo combina con las secciones.
    internal val paging = MutableStateFlow<Map<String, PagingState>>(DEFAULT_COLUMNS.mapValues { PagingState(it.value) })
    // Opciones desplegables del panel de filtros.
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
    /** Cache del barrido: todo el catálogo de una columna. */
    private val sweptByCol = ConcurrentHashMap<Int, List<VodItem>>()
    /** Columnas con barrido en curso (no barrer la misma dos veces a la vez). */
    private val sweepingCols: MutableSet<Int> = Collections.synchronizedSet(HashSet<Int>())
    // Log del contenido RAW: el JSON crudo de cada asset se imprime una sola vez
    // por contentId.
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
        activeSearches.get() > 0 || System.currentTimeMillis() - lastSearchEnd < SWEEP_QUIET_MS

    fun observeOptions(): Flow<FilterOptions?> = options

    fun observeHero(): Flow<List<BannerItem>> = hero

    internal val heroReady = MutableStateFlow(false)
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
        // Each top title is searched in the movies or series column (first page of results).
        com.privonia.data.repository.PlatformTops(
            context,
            search = { col, term -> platformTopItems(this, col, term) },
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
        localizeCuratedRails(rails, this@VodCatalog)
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

    private val tempSeasonTitleRegex = Regex("""\s*Temp\.\s*(\d+)""")
    private val seasonSuffixRegex = Regex("""\s+S(\d+)$""")

    /**
     * Devuelve una versión del título con audio en español: el propio título con el nombre
     * normalizado, o un equivalente encontrado por búsqueda. Devuelve null si no hay ninguna.
     */
    suspend fun spanishVersion(item: VodItem): VodItem? {
        var match: VodItem? = null
        val detail = SlbApi.getItemData(item.contentId, "2")
        val asset = detail.optJSONObject("assetData") ?: return null
        val audioInfo = asset.optString("audioInfo")
        val alias = asset.optString("alias").trim()
        // The year is the first four characters of releaseTime. When it is blank, the year check
        // is skipped.
        val year = asset.optString("releaseTime").take(4)
        val programType = asset.optString("programType")
        val isSeries = programType.equals("teleplay", ignoreCase = true)
        // The search runs only without Spanish audio and with a non-empty alias. Otherwise match
        // stays null.
        if (alias.isNotEmpty() && !hasSpanishAudio(audioInfo)) {
            val searchKind = if (isSeries) 76178 else 76177
            val searchResults = search(searchKind, alias, 1).first
            // A candidate must not be the item itself or a season entry ("Temp."). Its year may
            // differ only when either year is blank, its type must match (teleplay or "0" count as
            // series), and it must share a word with the alias.
            match = searchResults.find { cand ->
                cand.contentId != item.contentId &&
                        !cand.name.contains("Temp.") &&
                        !(year.isNotBlank() && cand.year.isNotBlank() && cand.year != year) &&
                        (cand.contentType.lowercase() in setOf("teleplay", "0")) == isSeries &&
                        sharesWord(cand.name, alias)
            }
        }
        val matchAudio = if (match != null) {
            val root = SlbApi.getItemData(match.contentId, "2")
            root.optJSONObject("assetData")?.optString("audioInfo") ?: ""
        } else ""
        // The item's own Spanish audio wins over any match. A match is returned only if its audio
        // is Spanish too.
        val resolved = when {
            hasSpanishAudio(audioInfo) -> {
                // When the alias is empty, the item's own name is normalized instead.
                val nameBase = alias.ifEmpty { item.name }
                val cleanAlias =
                    nameBase.replace(seasonSuffixRegex, " T$1")
                item.copy(name = cleanAlias.replace(tempSeasonTitleRegex, " T$1"))
            }
            match != null && hasSpanishAudio(matchAudio) -> match
            else -> null
        }
        Log.i(
            "RangerStream",
            "curada '${item.name}' audio='$audioInfo' | es='${match?.name}' audio='$matchAudio' → ${resolved?.name ?: "FUERA"}",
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

    suspend fun loadHero() {
        try {
            // Caps both sources at 30 s in total; on timeout hero keeps its previous value.
            withTimeoutOrNull(30_000) {
                // ── LaMovie primero; si entrega banners, SLB no se consulta ──
                try {
                    val movies = LaMovieStreamRepository.hero(10)
                    if (movies.isNotEmpty()) {
                        hero.value = movies.map { m ->
                            val contentId = "lamovie~${m.id}"
                            val item = lamovieCatalog.item(contentId)
                            BannerItem(
                                contentId = contentId,
                                name = item?.name ?: m.title,
                                alias = item?.alias ?: m.originalTitle,
                                year = item?.year ?: m.year,
                                score = item?.score ?: m.rating,
                                tags = item?.tags ?: "",
                                description = item?.description ?: m.overview,
                                backdropUrl = m.backdrop.ifEmpty { item?.backdropUrl ?: "" },
                                contentType = item?.contentType ?: "movie",
                            )
                        }
                        Log.i("RangerStream", "hero LaMovie: ${hero.value.size} banners")
                        // A non-empty LaMovie result ends the load here, so SLB is never queried.
                        return@withTimeoutOrNull
                    }
                } catch (t: Throwable) {
                    Log.i("RangerStream", "hero LaMovie falló: $t")
                }

                // ── SLB como respaldo (best-effort, no detiene el hero) ──
                try {
                    // Builds group ids masnew_featured01 through masnew_featured08.
                    val gids = (1..8).map { "masnew_featured%02d".format(it) }
                    val data = SlbApi.getRecommends(gids)
                    val recommendList = data.optJSONArray("recommendList") ?: return@withTimeoutOrNull
                    val rawIds = ArrayList<String>()
                    for (i in 0 until recommendList.length()) {
                        val row = recommendList.optJSONObject(i) ?: continue
                        val cl = row.optJSONArray("contentList") ?: continue
                        for (j in 0 until cl.length()) {
                            val obj = cl.optJSONObject(j) ?: continue
                            obj.optString("contentId")?.takeIf { it.isNotBlank() }?.let { rawIds.add(it) }
                        }
                    }
                    // No ids leaves hero unchanged instead of clearing it.
                    if (rawIds.isEmpty()) return@withTimeoutOrNull
                    // Fetches at most 10 distinct banners in parallel and keeps the order of rawIds;
                    // failed lookups return null and are dropped.
                    val banners = coroutineScope { loadHeroItems(rawIds, this@VodCatalog) }
                    // May set an empty list when every lookup failed.
                    hero.value = banners
                    Log.i("RangerStream", "hero: ${hero.value.size} banners reales: ${hero.value.joinToString { it.name }}")
                } catch (t: Throwable) {
                    Log.i("RangerStream", "loadHero falló: $t")
                }
            }
        } finally {
            // Runs on every exit (success, early return, timeout or exception), so heroReady
            // always turns true and the cache is saved even when hero was left unchanged.
            heroReady.value = true
            // Guarda cache después del hero
            saveHomeCache()
        }
    }

    /** Arma un banner a partir de los datos SLB del contenido; null si falla o no hay assetData. */
    internal suspend fun bannerOf(id: String): BannerItem? = try {
        val data = SlbApi.getItemData(id, "2")
        val asset = data.optJSONObject("assetData")
        if (asset == null) {
            null
        } else {
            var stage = ""
            var poster = ""
            val posters = asset.optJSONArray("posterList")
            for (i in 0 until (posters?.length() ?: 0)) {
                val o = posters!!.optJSONObject(i) ?: continue
                val url = o.optString("fileUrl") ?: ""
                if (url.isEmpty()) continue
                if (o.optString("fileType") == "stage" && stage.isEmpty()) stage = url
                if (o.optString("fileType") == "poster" && poster.isEmpty()) poster = url
            }
            // A missing score gives NaN, which fails > 0 and yields ""; 7.46 becomes "7.5".
            val score = asset.optDouble("score").let { if (it > 0) "%.1f".format(it) else "" }
            BannerItem(
                contentId = id,
                name = asset.optString("name"),
                alias = asset.optString("alias"),
                year = asset.optString("releaseTime").take(4).filter { it.isDigit() },
                score = score,
                tags = asset.optString("tags"),
                description = asset.optString("description"),
                backdropUrl = if (stage.isEmpty()) poster else stage,
                contentType = asset.optString("programType").ifEmpty { asset.optString("contentType") },
            )
        }
    } catch (_: Throwable) {
        null
    }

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
        return mergeFilmapp(mergePocket(mergeLaMovie(sections.value, null), pocket.value, null), filmapp.value)
            .flatMap { it.items }
            .distinctBy { it.contentId }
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

    /** Carga inicial: intenta catálogo del portal en segundo plano y cae a seed si falla. */
    suspend fun load(reseed: Boolean = false): Unit = withContext(Dispatchers.IO) {
        // The flag is set before any source loads, so later calls return at once even if this one
        // failed. reseed only has effect on the first call.
        if (loaded) return@withContext   // ya cargado: no re-inicializar fuentes
        loaded = true
        loadedAt = System.currentTimeMillis()

        // Home cacheada fresca → instantánea. Si no hay caché fresca, el seed
        // enlatado garantiza Home mientras responde el portal.
        if (!loadHomeCache()) {
            // The seed is read only without a fresh cache. If reading or parsing it fails,
            // sections keep their current value.
            if (reseed || sections.value.isEmpty()) {
                runCatching {
                    val text = context.resources.openRawResource(R.raw.vod_seed)
                        .bufferedReader(Charsets.UTF_8).use { it.readText() }
                    sections.value = json.decodeFromString(
                        ListSerializer(VodSection.serializer()), text)
                }
            }
        }
        // A portal failure does not stop the load. The complementary sources below still start.
        runCatching { loadPortalHome() }
            .onFailure {
                Log.i("RangerStream", "catálogo portal falló (sigo con seed): $it")
                // Backoff de recuperación: si el portal estaba caído, lo
                // re-intento en silencio. Cuando responde, repinto Home con el
                // catálogo real. Cancelable si entra otra carga.
                schedulePortalRetry()
            }

        scope.launch { loadHero() }
        scope.launch { loadCurated() }
        scope.launch { loadFilmApp() }
        scope.launch { loadLaMovie() }
        scope.launch { loadPocket() }
        // Fuentes complementarias: al terminar su sincronización de seed se
        // recargan en segundo plano.
        LaMovieSeedSync.start(context, scope) {
            scope.launch { reloadLaMovie() }
        }
        PocketSeedSync.start(context, scope) {
            scope.launch { reloadPocket() }
        }
        PlatformIndex.start(context, scope)
        scope.launch { loadHero() }
        // Tras el hero: filas "Top en …" y países del filtro.
        scope.launch { loadTopsAndCountries() }
    }

    // --- Caché persistente de la Home (disco, TTL 7 días) -------------------
    // Serializar el árbol completo (hero+curated+sections). Errores silenciosos:
    // un fallo de caché nunca debe afectar a la app.
    internal fun saveHomeCache() {
        runCatching {
            val cache = HomeCache(sections.value, curated.value, hero.value)
            // An empty tree is never written. An empty file would still make loadHomeCache return
            // true and skip the seed on the next start.
            if (cache.sections.isEmpty() && cache.curated.isEmpty() && cache.hero.isEmpty()) return
            homeCacheFile.writeText(json.encodeToString(HomeCache.serializer(), cache))
        }
    }

    /** Carga la Home cacheada si está fresca (<7 días) y no hay secciones en memoria. */
    private fun loadHomeCache(): Boolean = runCatching {
        // Sections already in memory are never replaced by cached ones.
        if (sections.value.isNotEmpty()) return false
        val file = homeCacheFile
        // TTL de una semana (ms).
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() > 604_800_000L) return false
        val cache = json.decodeFromString(HomeCache.serializer(), file.readText())
        if (cache.sections.isNotEmpty()) sections.value = cache.sections
        if (cache.curated.isNotEmpty()) curated.value = cache.curated
        if (cache.hero.isNotEmpty()) {
            hero.value = cache.hero
            heroReady.value = true
        }
        true
    }.getOrDefault(false)

    /** Reintenta el portal con backoff creciente (segundos) hasta que responda. */
    private fun schedulePortalRetry() {
        // Only one retry loop runs at a time. A new schedule cancels the previous one.
        portalRetryJob?.cancel()
        portalRetryJob = scope.launch {
            for (delaySec in longArrayOf(30L, 60L, 120L, 300L, 600L, 900L)) {
                // The waits are 30 s, 1 min, 2 min, 5 min, 10 min and 15 min, 2010 s in total.
                // After the sixth failure the job ends and no further retry is scheduled.
                delay(1000 * delaySec)
                // On success, hero and curated are refreshed too. Their errors are swallowed so
                // they cannot undo the recovered portal catalog.
                if (runCatching { loadPortalHome() }.isSuccess) {
                    Log.i("RangerStream", "catálogo portal recuperado tras backoff")
                    runCatching { loadHero() }
                    runCatching { loadCurated() }
                    return@launch
                }
                Log.i("RangerStream", "portal aún caído, reintento en ${delaySec}s")
            }
        }
    }

    internal fun loadFilmApp() {
        val list = filmappCatalog.sections()
        // An empty result keeps the previous list instead of clearing it.
        if (list.isEmpty()) return
        filmapp.value = list
        val total = list.sumOf { it.items.size }
        Log.i("RangerStream", "FilmApp: $total títulos complementarios")
    }

    internal fun loadLaMovie() {
        val list = lamovieCatalog.allItems()
        if (list.isEmpty()) return
        lamovie.value = list
        Log.i("RangerStream", "LaMovie: ${list.size} títulos complementarios")
    }

    fun reloadLaMovie() {
        lamovieCatalog.reload()
        loadLaMovie()
    }

    internal fun loadPocket() {
        val list = pocketCatalog.allItems()
        if (list.isEmpty()) return
        pocket.value = list
        Log.i("RangerStream", "Pocket: ${list.size} títulos complementarios")
    }

    fun reloadPocket() {
        pocketCatalog.reload()
        loadPocket()
    }

    /** Agrega las secciones extra: sólo títulos no repetidos, al frente de la sección homónima o como sección nueva. */
    private fun mergeFilmapp(s: List<VodSection>, extra: List<VodSection>): List<VodSection> {
        if (extra.isEmpty()) return s
        var out = s
        val index = LaMovieCatalog.index(s.flatMap { it.items })
        for (section in extra) {
            val fresh = section.items.filter { !LaMovieCatalog.isDuplicate(it.name, it.year, index) }
            if (fresh.isNotEmpty()) {
                val idx = out.indexOfFirst { it.title.equals(section.title, ignoreCase = true) }
                out = if (idx >= 0) {
                    // New titles go in front of the existing ones.
                    out.mapIndexed { i, sec -> if (i == idx) sec.copy(items = fresh + sec.items) else sec }
                } else {
                    out + VodSection(section.title, fresh)
                }
            }
        }
        return out
    }

    /** Reparte los items LaMovie no repetidos entre Anime / Kids / Películas / Series. */
    private fun mergeLaMovie(s: List<VodSection>, pg: Map<String, PagingState>?): List<VodSection> = mergePocket(s, lamovie.value, pg)

    /** Igual que mergeLaMovie pero con los items recibidos. */
    private fun mergePocket(s: List<VodSection>, extra: List<VodItem>, pg: Map<String, PagingState>?): List<VodSection> {
        if (extra.isEmpty()) return s
        var out = s
        val index = LaMovieCatalog.index(s.flatMap { it.items })
        val fresh = extra.filter { !LaMovieCatalog.isDuplicate(it.name, it.year, index) }
        // Anime items are kept out of every other group, but a Kids item also matches Películas or
        // Series, so it is added to two sections.
        val groups = listOf<Pair<String, (VodItem) -> Boolean>>(
            "Anime" to { LaMovieCatalog.isAnime(it) },
            "Kids" to { !LaMovieCatalog.isAnime(it) && LaMovieCatalog.isKids(it) },
            "Películas" to { !LaMovieCatalog.isAnime(it) && it.contentType != "teleplay" },
            "Series" to { !LaMovieCatalog.isAnime(it) && it.contentType == "teleplay" }
        )
        for ((title, predicate) in groups) {
            var items = fresh.filter(predicate)
            // With no paging map, or no state for this title, items are added without any year
            // gating.
            items = pg?.get(title)?.let { gateByYear(items, it) } ?: items
            if (items.isNotEmpty()) {
                val idx = out.indexOfFirst { it.title.equals(title, ignoreCase = true) }
                out = if (idx >= 0) {
                    out.mapIndexed { i, sec -> if (i == idx) sec.copy(items = items + sec.items) else sec }
                } else {
                    out + VodSection(title, items)
                }
            }
        }
        return out
    }

    /**
     * Con filtro de género/país/combinación no se agrega nada; con filtro de año sólo ese año;
     * con la cascada en curso, sólo desde el año que se está paginando.
     */
    private fun gateByYear(list: List<VodItem>, st: PagingState): List<VodItem> {
        // Keeps the first four digits: "2019-05-01" gives 2019, while a year with no digits gives
        // null.
        fun yearOf(item: VodItem): Int? = item.year.filter { it.isDigit() }.take(4).toIntOrNull()

        // Any genre, country or combo filter means extra items can't match it, so none are added.
        if (st.tags.isNotEmpty() || st.country.isNotEmpty() || st.combos.isNotEmpty()) {
            return emptyList()
        }
        if (st.year.isNotEmpty()) {
            return list.filter { yearOf(it)?.toString() == st.year }
        }
        if (!st.finished && st.yearIdx >= 0) {
            // getOrNull covers yearIdx past the end of cascadeYears, and a non-numeric year leaves
            // the list ungated.
            val from = st.cascadeYears.getOrNull(st.yearIdx)?.toIntOrNull()
            if (from != null) {
                // Items without a readable year count as 0, so they are dropped while a cascade is
                // running.
                return list.filter { (yearOf(it) ?: 0) >= from }
            }
        }
        return list
    }

    private suspend fun loadPortalHome() {
        val root = SlbApi.getColumnContents(0)
        val array = root.optJSONArray("childColumnList")
        if (array == null || array.length() == 0) {
            Log.i("RangerStream", "getColumnContents(0) sin columnas")
            return
        }
        Log.i("RangerStream", "columnas raíz: " + (0 until array.length()).joinToString(", ") { i ->
            val c = array.optJSONObject(i)!!
            "${c.optInt("id")}=${c.optString("name")}/${c.optString("code")}"
        })

        // Keys are lowercased titles; the LinkedHashMap keeps the current section order and
        // appends new keys at the end.
        val byKey = LinkedHashMap(sections.value.associateBy { it.title.lowercase() })
        val pg = paging.value.toMutableMap()
        // Sólo las columnas raíz que corresponden a una sección conocida
        val cols = (0 until array.length()).mapNotNull { i ->
            val obj = array.optJSONObject(i) ?: return@mapNotNull null
            val name = obj.optString("name").trim()
            val key = matchSection(name, obj.optString("code")) ?: return@mapNotNull null
            // Reuses the existing section title so section and paging entries stay under the same
            // key.
            Col(obj.optInt("id"), key, byKey[key]?.title ?: name)
        }

        val loaded: List<Pair<List<VodItem>, PagingState>?> = coroutineScope {
            // Results come in the order of cols, which the zip below relies on; a failed column
            // comes back null.
            loadPortalColumns(cols, this@VodCatalog)
        }

        for ((col, res) in cols.zip(loaded)) {
            // Every matched column gets a first-page state with yearIdx -1 even when loading
            // failed or returned nothing; it is replaced only when items arrived.
            pg[col.title] = PagingState(col.id, 1, -1)
            if (res == null) continue
            val (items, state) = res
            if (items.isNotEmpty()) {
                byKey[col.key] = VodSection(col.title, items)
                pg[col.title] = state
                Log.i(
                    "RangerStream",
                    "sección '${col.title}' (col=${col.id}): ${items.size}/${state.totalSize} títulos, años ${state.cascadeYears.size}"
                )
            }
        }
        sections.value = byKey.values.toList()
        paging.value = pg

        // Las columnas muy grandes (total en el tope del portal) cuentan su total exacto en segundo plano
        cols.zip(loaded).forEach { (col, res) ->
            val state = res?.second ?: return@forEach
            // Only columns with at least 10000 titles are recounted, each in its own coroutine; the
            // SupervisorJob keeps one failure from cancelling the rest.
            if (state.totalSize < PORTAL_TOTAL_CAP) return@forEach
            scope.launch { verifyExactTotal(state, col) }
        }
        saveHomeCache()
    }

    // Convierte el nombre y el código de un catálogo en una sección de la app.
    // Las pestañas se comprueban de la más específica a la más genérica, y
    // "series" queda como última opción.
    private fun matchSection(name: String, code: String): String? {
        val n = name.lowercase()
        val c = code.lowercase()
        return when {
            // Adultos: nombre/código con "adult", o "18+" en el nombre.
            // Solo son visibles si la opción 18+ está activa.
            n.contains("adult") || c.contains("adult") || n.contains("18+") ->
                "adultos".takeIf { adultEnabled() }
            // An adult match returns here even when the 18+ option is off, so such catalogs yield
            // null instead of falling through to "películas" or "series". Keep this branch first.
            n.contains("pelicula") || n.contains("movie") ||
                n.contains("film") || c.contains("movie") -> "películas"
            n.contains("anime") || c.contains("anime") -> "anime"
            // Kids / infantil.
            n.contains("kid") || n.contains("infantil") ||
                n.contains("child") || c.contains("kid") -> "kids"
            // Tiras de portada (destacados/recomendados/estrenos).
            n.contains("destacad") || n.contains("featured") ||
                c.contains("featured") || n.contains("recomend") ||
                n.contains("estreno") -> "destacados"
            // "series" is checked last, so a catalog named like "anime series" maps to "anime".
            n.contains("serie") || c.contains("serie") ||
                n.contains("drama") -> "series"
            else -> null  // desconocido → se omite
        }
    }

    private suspend fun fetchComboPage(
        columnId: Int, combos: List<Pair<String, String>>, year: String, page: Int,
    ): Pair<List<VodItem>, Long> = coroutineScope {
        // Items are deduplicated by contentId because combos can overlap; the total is the sum of
        // the combos' totals (0 when none reports one).
        com.privonia.data.repository.fetchComboPage(this, combos, columnId, page, year, this@VodCatalog)
    }

    // Años del catálogo, más vacío ("") al final.
    private suspend fun cascadeYears(): List<String> {
        loadOptions()
        // Non-numeric years are dropped. "" goes last, so it is queried after every real year.
        return ((options.value?.years.orEmpty()
            .mapNotNull { it.trim().toIntOrNull() }
            .distinct().sortedDescending()
            .map { it.toString() }) + "")
    }

    // Recorre los años desde startIdx/startPage juntando items hasta tener una
    // página llena o hasta que el año actual aún tenga más resultados.
    private suspend fun fetchCascade(
        columnId: Int, combos: List<Pair<String, String>>, years: List<String>,
        startIdx: Int, startPage: Int,
    ): CascadeResult {
        val acc = ArrayList<VodItem>()
        var idx = startIdx
        var page = startPage
        while (idx < years.size) {
            val (items, total) = fetchComboPage(columnId, combos, years[idx], page)
            acc.addAll(items)
            // A total in 1..page*24 means this page ends the year. For example, page 2 with total
            // 40 is exhausted, while total 0 with items is not.
            val exhausted = items.isEmpty() || total in 1L..(page.toLong() * FILTER_PAGE_SIZE)
            // Returns the current idx and page so a later call can resume this year. Otherwise it
            // moves on to the next year at page 1.
            if (acc.isNotEmpty() && (acc.size >= 24 || !exhausted)) {
                return CascadeResult(acc.distinctBy { it.contentId }, idx, page, total.toInt())
            }
            idx++
            page = 1
        }
        // Returning years.size with total -1 marks every year as consumed.
        return CascadeResult(acc.distinctBy { it.contentId }, years.size, 0, -1)
    }

    // Suma los totales de cada año (sin el año vacío), pidiendo 12 años a la vez.
    internal suspend fun exactYearTotal(columnId: Int): Int = coroutineScope {
        var total = 0
        // The empty year is skipped, and each chunk sends at most 12 requests at once.
        for (chunk in cascadeYears().filter { it.isNotEmpty() }.chunked(12)) {
            total += chunk.map { year ->
                async(Dispatchers.IO) {
                    fetchYearTotal(columnId, year)
                }
            }.awaitAll().sum()
        }
        total
    }

    // Año vacío = TODOS los años: un ciclo paginado va subiendo de año hasta
    // agotar el catálogo.
    internal suspend fun startCascade(
        columnId: Int,
        combos: List<Pair<String, String>>,
        tags: String,
        country: String,
    ): Pair<List<VodItem>, PagingState> = coroutineScope {
        // El total corre en paralelo, así el menú entrega ítems al tiro.
        val totalJob = async(Dispatchers.IO) { startCascadeTotal(combos, columnId) }
        var yrs = cascadeYears()
        val first = fetchComboPage(columnId, combos, yrs.first(), 1)
        // Si ni el año más nuevo ni el siguiente tienen ítems (y hay más años),
        // se recorre sin filtro de año.
        val needsSkip = first.first.isEmpty() && yrs.size > 2 &&
            fetchComboPage(columnId, combos, yrs[1], 1).first.isEmpty()
        // With no year filter the cascade is a single pass, so it counts as exhausted once yearIdx
        // reaches 1.
        if (needsSkip) yrs = listOf("")
        val r = fetchCascade(columnId, combos, yrs, 0, 1)
        val fullTotal = totalJob.await()
        val st = PagingState(
            columnId = columnId, pageNum = r.pageNum, totalSize = fullTotal,
            finished = r.yearIdx >= yrs.size,
            tags = tags, country = country,
            combos = if (combos == listOf("" to "")) emptyList() else combos,
            yearIdx = r.yearIdx, cascadeYears = yrs,
            yearTotal = if (combos.size > 1) -1 else r.yearTotal
        )
        r.items to st
    }

    // Producto cartesiano etiqueta × país; una lista vacía cuenta como "sin filtro".
    private fun combosOf(tagList: List<String>, countryList: List<String>): List<Pair<String, String>> {
        val tagsOrAll = tagList.ifEmpty { listOf("") }
        val countriesOrAll = countryList.ifEmpty { listOf("") }
        // Example: tags [a, b] and no countries give (a, ""), (b, "").
        return tagsOrAll.flatMap { t -> countriesOrAll.map { c -> t to c } }
    }

    suspend fun reloadSection(title: String) {
        val state = paging.value[title] ?: return
        // A columnId of 0 is never reloaded.
        if (state.columnId == 0) return
        loadFiltered(title, state.tags, state.year, state.country)
        // This runs in the catalog scope and is not awaited. Under the SupervisorJob a failure
        // there does not cancel other launches.
        scope.launch { refreshTotal(state) }
    }

    suspend fun loadFiltered(title: String, tags: String, year: String, country: String) {
        val cur = paging.value[title] ?: return
        val tagsList = tags.split(",").filter { it.isNotBlank() }
        val countries = country.split(",").filter { it.isNotBlank() }
        val combos = combosOf(tagsList, countries)
        val columnId = cur.columnId

        // mantiene totalSize anterior si el filtro no cambió
        val keepTotal = tags == cur.tags && year == cur.year && country == cur.country
        paging.value = paging.value + (title to PagingState(
            columnId = columnId, totalSize = if (keepTotal) cur.totalSize else -1,
            loading = true, tags = tags, year = year, country = country, combos = combos
        ))

        try {
            if (year.isEmpty()) {
                val (items, st) = startCascade(columnId, combos, tags, country)
                sections.value = sections.value.map { sec ->
                    if (sec.title == title) sec.copy(items = items) else sec
                }
                paging.value = paging.value + (title to st)
                mergeNewest(columnId, sweptByCol[columnId] ?: emptyList())
            } else {
                // --- Año fijo: una página por combo vía filtros del servidor.
                val r = fetchComboPage(cur.columnId, combos, year, 1)
                val newItems = r.first
                val total = r.second
                sections.value = sections.value.map { sec ->
                    if (sec.title == title) sec.copy(items = newItems) else sec
                }
                mergeNewest(columnId, sweptByCol[columnId] ?: emptyList())
                val st = PagingState(
                    columnId = cur.columnId, pageNum = 1,
                    totalSize = if (combos.size > 1) -1 else total.toInt(),
                    finished = newItems.isEmpty() || total in 1..newItems.size.toLong(),
                    tags = tags, year = year, country = country, combos = combos
                )
                paging.value = paging.value + (title to st)
            }
        } catch (e: Exception) {
            // loading=false al fallar: si no, la sección queda cargando sin fin.
            Log.i(TAG, "loadFiltered('$title') falló: $e")
            // This restores the previous state, including its filters, so the requested tags, year
            // and country are discarded.
            paging.value = paging.value + (title to cur.copy(loading = false))
        }
    }

    /** Resuelve suscripciones + likes de los ítems de la sección que llegan
     *  como 0/0 y conserva en el estado los ítems enriquecidos. */
    suspend fun enrichCounts(title: String) {
        val sec = sections.value.firstOrNull { it.title == title } ?: return
        // Only items with both counts at zero are looked up.
        val pending = sec.items.filter { it.subscribeNum == 0 && it.loveCount == 0 }
        if (pending.isEmpty()) return
        // The counts come from each item's portal data, at most 36 items at a time.
        val results = coroutineScope { fetchMissingCounts(this, pending) }
        val byId = results.filterNotNull().toMap()
        // Failed lookups were mapped to null, so if every lookup failed the state is left
        // untouched.
        if (byId.isEmpty()) return
        sections.value = sections.value.map { s ->
            if (s.title != title) s else s.copy(
                items = s.items.map { it -> byId[it.contentId]?.let { (sub, love) -> it.copy(subscribeNum = sub, loveCount = love) } ?: it },
            )
        }
    }

    /** Carga la siguiente página de la sección `title`; si la sección está en
     *  cascada por años, avanza por los años hasta traer ítems nuevos. */
    suspend fun loadMore(title: String) {
        val cur = paging.value[title] ?: return
        if (!cur.hasMore || cur.columnId == 0) return
        paging.value = paging.value + (title to cur.copy(loading = true))
        try {
            // A single empty pair makes sure at least one request is sent.
            val combos = cur.combos.ifEmpty { listOf("" to "") }
            if (cur.yearIdx >= 0) {
                // En cascada: saltos por año hasta acumular una página nueva.
                val existing = sections.value.firstOrNull { it.title == title }
                    ?.items?.map { it.contentId }?.toHashSet() ?: hashSetOf()
                val chunk = ArrayList<VodItem>()
                var state = cur
                var guard = 0
                // Loops until a page yields unseen items, the years run out, or 20 fetches have
                // been made; the post-increment caps fetches at 20.
                while (chunk.isEmpty() && state.yearIdx < state.cascadeYears.size && guard++ < 20) {
                    // Advances to the next year, page 1, once the pages already loaded cover the
                    // year's total. For example, yearTotal 50 and pageNum 3 give 72, which is at
                    // least 50, so it moves on. A yearTotal of 0 or -1 never triggers this.
                    val nextPage = state.pageNum * FILTER_PAGE_SIZE
                    val advance = state.yearTotal in 1..nextPage
                    val r = fetchCascade(
                        state.columnId, combos, state.cascadeYears,
                        if (advance) state.yearIdx + 1 else state.yearIdx,
                        if (advance) 1 else state.pageNum + 1,
                    )
                    // Items already in the section are dropped, so a page of repeats leaves the
                    // chunk empty and the loop fetches again.
                    chunk.addAll(r.items.filter { it.contentId !in existing })
                    // With several combos the total is set to -1, which turns off the page-count
                    // check above.
                    state = state.copy(pageNum = r.pageNum, yearIdx = r.yearIdx,
                        yearTotal = if (combos.size > 1) -1 else r.yearTotal)
                }
                sections.value = sections.value.map { s ->
                    if (s.title != title) s else {
                        val seen = hashSetOf<String>()
                        s.copy(items = (s.items + chunk).filter { seen.add(it.contentId) })
                    }
                }
                paging.value = paging.value + (title to state.copy(
                    loading = false,
                    finished = state.yearIdx >= state.cascadeYears.size,
                ))
                return
            }
            val nextPage = cur.pageNum + 1
            val (items, total) = fetchComboPage(cur.columnId, combos, cur.year, nextPage)
            sections.value = sections.value.map { s ->
                if (s.title != title) s else s.copy(items = (s.items + items).distinctBy { it.contentId })
            }
            // A total summed over several combos is not a real total, so -1 is stored.
            val pickedTotal = if (combos.size > 1) -1 else total.toInt()
            // The section is exhausted on an empty page, or when a known total is no larger than
            // the items held. For example, a total of 48 with 48 items held ends paging.
            val reached = items.isEmpty() ||
                (total >= 1 && total <= sections.value.first { it.title == title }.items.size)
            paging.value = paging.value + (title to PagingState(
                columnId = cur.columnId, pageNum = nextPage, totalSize = pickedTotal,
                loading = false, finished = reached,
                tags = cur.tags, year = cur.year, country = cur.country, combos = cur.combos,
            ))
        } catch (e: Exception) {
            Log.i("RangerStream", "loadMore('$title') falló: $e")
            // The old page number is kept, so a retry asks for the same page again.
            paging.value = paging.value + (title to cur.copy(loading = false))
        }
    }

    /** Búsqueda por nombre dentro de una categoría (columnId), una página a la
     *  vez. Devuelve los ítems de esa página y el total de coincidencias
     *  (-1 si no viene). */
    suspend fun search(
        columnId: Int, query: String, pageNum: Int, pageSize: Int = 24,
    ): Pair<List<VodItem>, Int> {
        activeSearches.incrementAndGet()
        val resp = try { SlbApi.searchByName(columnId.toString(), query, pageNum, pageSize) }
                   finally {
                       // Runs even when the request throws, and the exception still propagates to
                       // the caller.
                       lastSearchEnd = System.currentTimeMillis()
                       activeSearches.decrementAndGet()
                   }

        // Los aciertos vienen en "searchItemList": cada fila trae un "itemList"
        // cuyos ítems se aplanan juntos. Si no hay ninguno se usan assetList,
        // list o data.assetList.
        var arr: JSONArray? = JSONArray()
        resp.optJSONArray("searchItemList")?.let { mini ->
            for (i in 0 until mini.length()) {
                val row = mini.optJSONObject(i) ?: continue
                val inner = row.optJSONArray("itemList") ?: continue
                for (j in 0 until inner.length()) inner.optJSONObject(j)?.let { arr?.put(it) }
            }
        }
        // Used only when no rows gave items; arr can end up null if no fallback key exists.
        if ((arr?.length() ?: 0) <= 0) arr = resp.optJSONArray("assetList")
            ?: resp.optJSONArray("list")
            ?: resp.optJSONObject("data")?.optJSONArray("assetList")
        val totalRaw = resp.optInt("totalSize", -1)
        // The top-level totalSize wins, then data.totalSize, otherwise -1.
        val total = if (totalRaw >= 0) totalRaw else resp.optJSONObject("data")?.optInt("totalSize", -1) ?: -1
        return parseAssets(arr) to total
    }

    private var countriesSweeping = false

    /**
     * Descubre los países disponibles: parte de la caché local y los acumula
     * barriendo las columnas del catálogo.
     */
    suspend fun discoverCountries() {
        // Acumula CON la caché previa; no se sobrescribe.
        val prefs = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
        // TreeSet keeps the countries unique and sorted, so the saved list has a stable order.
        val acc = java.util.TreeSet<String>()
        prefs.getString("countries_json", null)?.let { body ->
            runCatching {
                val arr = org.json.JSONArray(body)
                for (i in 0 until arr.length()) acc.add(arr.getString(i))
            }
        }
        // A second call during a sweep only reads the cache and returns without saving.
        if (countriesSweeping) return
        countriesSweeping = true
        try {
            // Se recorren TODAS las columnas POR ORDEN, no en paralelo.
            listOf(76176, 76177, 76178, 76783, 76180).forEach { colId ->
                // Acumula los países de cada asset crudo visto en el barrido.
                val swept = sweepColumn(colId) { a ->
                    a.optString("originalCountry").orEmpty().split(",")
                        .map { it.trim() }.filter { it.isNotBlank() }.forEach { acc.add(it) }
                }
                // Save after every column so countries already found are kept if a later column
                // fails or the call is cancelled.
                saveCountries(prefs, acc)
                // Mezcla lo más nuevo de la columna recién barrida.
                mergeNewest(colId, swept, 48)
            }
        } finally { countriesSweeping = false }

        // Guarda los países acumulados (caché previa + lo visto barriendo).
        saveCountries(prefs, acc)

        Log.i("RangerStream", "países descubiertos: ${acc.size} → ${acc.joinToString()}")
    }

    /**
     * Barre todas las páginas de una columna, pasando cada asset crudo a
     * [onRaw], y cachea el resultado sin duplicados.
     */
    internal suspend fun sweepColumn(
        colId: Int,
        onRaw: (JSONObject) -> Unit = {},
    ): List<VodItem> {
        // If this column is already being swept, return its last cached result, which is empty
        // before any sweep has finished, rather than waiting.
        if (!sweepingCols.add(colId)) return sweptByCol[colId].orEmpty()
        return try {
            // Tope de 6000 ítems por columna (pageSize × páginas): con poca
            // memoria se lee de a 200, si no de a 500.
            val pageSize = if (lowMemory) SWEEP_PAGE_SIZE_LOW_RAM else SWEEP_PAGE_SIZE
            // For example, 6000 / 500 = 12 pages, or 6000 / 200 = 30 with low memory.
            val maxPages = SWEEP_MAX_ITEMS / pageSize
            Log.i("RangerStream", "barrido col=$colId: pageSize=$pageSize maxPages=$maxPages lowMemory=$lowMemory")
            val acc = ArrayList<VodItem>()
            var p = 1
            while (p <= maxPages) {
                // Mientras haya una búsqueda en curso, esperar (con tope de
                // 30 s para que nunca se cuelgue).
                val nowBusy = searchBusy()
                if (nowBusy) {
                    val t0 = System.currentTimeMillis()
                    while (searchBusy() && System.currentTimeMillis() - t0 < SWEEP_MAX_WAIT_MS) kotlinx.coroutines.delay(500)
                    // Registrar cuánto se esperó a que terminara la búsqueda.
                    Log.i("RangerStream", "barrido col=$colId p=$p: esperó ${System.currentTimeMillis() - t0} ms a que termine la búsqueda")
                }
                val page = runCatching {
                    val json = SlbApi.filterByContent(colId, page = p, pageSize = pageSize)
                    val arr = json.optJSONArray("assetList")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            // Assets that mapAsset rejects are left out of the list, but onRaw
                            // below still sees them.
                            arr.optJSONObject(i)?.let { mapAsset(it)?.let(acc::add) }
                            arr.optJSONObject(i)?.let(onRaw)
                        }
                        // An empty page marks the end. After p++ below, p is maxPages + 2, so the
                        // loop exits.
                        if (arr.length() == 0) p = maxPages + 1
                    }
                }
                // Any failure, network or parsing, ends the sweep. Items already gathered, even
                // from part of the failed page, are still cached.
                if (page.isFailure) p = maxPages + 1
                p++
                kotlinx.coroutines.delay(250)
            }
            // Pages can repeat items, so only the first item for each contentId is kept.
            val swept = acc.distinctBy { it.contentId }
            sweptByCol[colId] = swept
            swept
        } finally { sweepingCols.remove(colId) }
    }

    /** Resultado de un escalón de la cascada de fin de catálogo por año. */
    private data class CascadeResult(
        val items: List<VodItem>,
        val yearIdx: Int,
        val pageNum: Int,
        val yearTotal: Int,
    )

    // Antepone a la sección de la columna `colId` los títulos del barrido más
    // recientes que su item más antiguo (como máximo `max`), solo si la categoría
    // no tiene filtro de tags/año/país activo.
    internal fun mergeNewest(colId: Int, swept: List<VodItem>, max: Int = 48) {
        if (swept.isEmpty()) return
        fun key(s: String): String = mergeNewestKey(s)

        val (title, state) = paging.value.entries
            .firstOrNull { it.value.columnId == colId }
            ?.let { it.key to it.value } ?: return
        if (state.tags.isNotEmpty() || state.year.isNotEmpty() || state.country.isNotEmpty()) return
        /**
         * If yearIdx is outside cascadeYears, minYear is "" and the year filter below is off.
         * Years compare as text, which orders correctly for four-digit years.
         */
        val minYear = state.cascadeYears.getOrNull(state.yearIdx) ?: ""

        val section = sections.value.firstOrNull { it.title == title } ?: return
        val known = section.items.mapTo(HashSet()) { it.contentId }
        /**
         * An empty section leaves oldest as "", so every swept item with a non-empty updateTime
         * counts as newer.
         */
        val oldest = section.items.minOfOrNull { key(it.updateTime) } ?: ""

        /**
         * The strict > drops items stamped exactly at the oldest time. Items already in the
         * section are never added twice.
         */
        val fresh = swept.asSequence()
            .filter { !known.contains(it.contentId) && key(it.updateTime) > oldest }
            .filter { minYear.isEmpty() || it.year >= minYear }
            .distinctBy { it.contentId }
            .sortedWith(MergeNewestComparator())
            .take(max)
            .toList()
        if (fresh.isEmpty()) return

        sections.value = sections.value.map {
            // Fresh items go in front, newest first, ahead of the existing order.
            if (it.title == title) it.copy(items = fresh + it.items) else it
        }
        Log.i(
            TAG,
            "sección '$title': +${fresh.size} recientes del barrido (" +
                fresh.take(6).joinToString(" | ") { it.name + "=" + it.updateTime.take(10) } + ")"
        )
    }

    private fun saveCountries(prefs: SharedPreferences, found: TreeSet<String>) {
        // An empty result leaves the stored list untouched.
        if (found.isEmpty()) return
        prefs.edit().putString("countries_json", JSONArray(found.toList()).toString()).apply()
        // The list is saved even when the filter options are not loaded yet.
        val current = options.value ?: return
        options.value = current.copy(countries = found.toList())
    }

    private fun adultEnabled(): Boolean =
        context.getSharedPreferences("xt_settings", 0).getBoolean("adult_enabled", false)

    fun mapAsset(a: JSONObject): VodItem? {
        val id = a.optString("contentId")
        if (id.isEmpty()) return null
        if (!adultEnabled()) {
            if (a.optString("restricted") == "1") return null
            if (a.optString("name").lowercase(Locale.ROOT).contains("adult")) return null
        }
        // Primer póster con URL no vacía.
        val posters = a.optJSONArray("posterList")
        var poster = ""
        for (i in 0 until (posters?.length() ?: 0)) {
            // The loop runs only when posters is non-null, since its range is otherwise empty.
            val url = posters!!.optJSONObject(i)?.optString("fileUrl") ?: ""
            if (url.isNotEmpty()) {
                poster = url
                break
            }
        }
        // For "2021-05-03" this gives "2021". Non-digits among the first four characters are
        // dropped, so the result can be shorter.
        val year = a.optString("releaseTime").take(4).filter { it.isDigit() }
        val name = a.optString("name")
        // A missing score (NaN) or one of zero or less gives "". 8.46 becomes "8.5", with the
        // default locale's decimal separator.
        val score = a.optDouble("score").takeIf { it > 0.0 }?.let { String.format("%.1f", it) } ?: ""
        val type = a.optString("type")
            .ifEmpty { a.optString("programType") }
            .ifEmpty { a.optString("contentType") }
        return VodItem(
            id,
            name,
            score,
            a.optString("description"),
            poster,
            null,
            a.optString("tags"),
            a.optString("actorDisplay"),
            a.optString("director"),
            a.optString("duration"),
            year,
            type,
            a.optString("updateTime"),
            a.optString("originalCountry"),
            alias = a.optString("alias"),
            programType = a.optString("programType"),
        )
    }

    internal fun parseAssets(arr: JSONArray?): List<VodItem> {
        if (arr == null) return emptyList()
        val out = ArrayList<VodItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The set's add returns true only the first time an id is seen. Assets without a
            // contentId share one entry, so only the first of them is logged.
            if (loggedRaw.add(o.optString("contentId"))) {
                Log.i(TAG, "asset RAW: " + o.toString().take(3000))
            }
            mapAsset(o)?.let { out.add(it) }
        }
        return out
    }

    /** Tras recargar una sección sin filtros cuyo total llegó al tope del portal, recuenta el total exacto. */
    private suspend fun refreshTotal(state: PagingState) {
        if (state.tags.isNotEmpty() || state.year.isNotEmpty() || state.country.isNotEmpty()) return
        val (title, now) = paging.value.entries.firstOrNull { it.value.columnId == state.columnId } ?: return
        if (now.totalSize >= PORTAL_TOTAL_CAP) verifyExactTotal(now, Col(state.columnId, title.lowercase(), title))
    }

    // --- Series: temporadas y episodios (por fuente, vía NextEpisodeFinder) ---

    suspend fun seasons(seriesId: String): List<SeasonRef> = NextEpisodeFinder.seasonsOf(seriesId)

    suspend fun episodes(seriesId: String, season: SeasonRef): List<EpisodeItem> = NextEpisodeFinder.episodesOf(season)

    /** El episodio [programId] de la serie, buscando temporada por temporada; null si ninguna lo tiene. */
    suspend fun episode(seriesId: String, programId: String): EpisodeItem? {
        for (s in seasons(seriesId)) episodes(seriesId, s).firstOrNull { it.contentId == programId }?.let { return it }
        return null
    }

    /** Episodios anterior y siguiente de [programId]. */
    suspend fun neighbors(seriesId: String, programId: String): Pair<NextEpisode?, NextEpisode?> =
        NextEpisodeFinder.findPrevious(seriesId, programId) to NextEpisodeFinder.find(seriesId, programId)

    /** Nombre del título: el del catálogo o, si no está, el del portal. */
    suspend fun titleOf(contentId: String): String? = (item(contentId) ?: fromPortal(contentId))?.name

    /** El título armado con su ficha del portal, con el tipo de programa si falta; null si falla. */
    suspend fun fromPortal(contentId: String): VodItem? = runCatching {
        val asset = SlbApi.getItemData(contentId, "0").optJSONObject("assetData") ?: return null
        mapAsset(asset)?.let { it.copy(contentType = it.contentType.ifBlank { asset.optString("programType") }) }
    }.getOrNull()
}
