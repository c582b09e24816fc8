package com.privonia.data.repository

import android.content.Context
import android.util.Log
import com.privonia.data.R
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Singleton
class VodCatalog @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val json = Json { ignoreUnknownKeys = true }

    private val sections = MutableStateFlow<List<VodSection>>(emptyList())

    private val hero = MutableStateFlow<List<BannerItem>>(emptyList())
    /**
     * With SupervisorJob, one failing source coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val heroReady = MutableStateFlow(false)
    private val curated = MutableStateFlow<List<VodSection>>(emptyList())
    private val lamovie = MutableStateFlow<List<VodItem>>(emptyList())
    private val filmapp = MutableStateFlow<List<VodSection>>(emptyList())
    private val pocket = MutableStateFlow<List<VodItem>>(emptyList())
    private val homeCacheFile: File
    private var loaded = false
    private var loadedAt = 0L
    private var portalRetryJob: Job? = null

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
}
