package com.privonia.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.privonia.data.R
import com.privonia.data.futbol.FutbolSource
import com.privonia.data.seed.LiveCategory
import com.privonia.data.seed.SeedChannel
import com.privonia.domain.model.Channel
import com.privonia.domain.model.StreamLicense
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * FUENTE ÚNICA de las categorías/canales en vivo, para la pantalla "TV en vivo"
 * y el reproductor por categorías.
 *
 * Toma el catálogo EPG (live_seed), lo COMPLEMENTA con unas categorías locales
 * (Rusia, Argentina, MovieBox) y antepone la categoría Fútbol cuando hay canales al aire.
 */
@Singleton
class LiveCategoryCatalog @Inject constructor(
    @ApplicationContext private val context: Context,
    private val futbol: FutbolSource
) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    private val categories = MutableStateFlow<List<LiveCategory>>(emptyList())
    private var loaded = false
    private var futbolSeed: List<LiveCategory> = emptyList()

    /** Caché del último fútbol al aire → arranque instantáneo. Vence pasado [ONAIR_CACHE_MS]. */
    private val cache: SharedPreferences =
        context.getSharedPreferences("epictv_futbol", Context.MODE_PRIVATE)
    @Volatile private var futbolCheckedAt = 0L
    private var futbolJob: Job? = null
    /** Complemento de canales SIEMPRE presente (merge por categoría+playCode). */
    private var countries: List<LiveCategory> = emptyList()
    // alcance de la app: sobrevive a la navegación entre pantallas → el fútbol en vivo
    // no se pierde al cambiar de pestaña.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun observe(): Flow<List<LiveCategory>> = categories

    suspend fun load() {
        withContext(Dispatchers.IO) {
            // The check runs again on every call, so repeated loads and each channelById lookup
            // still reach refreshFutbol, which applies its own throttle.
            if (loaded) return@withContext
            val rawLive = context.resources.openRawResource(R.raw.live_seed)
                .bufferedReader().use { it.readText() }
            // Fútbol = PLANTILLA fija de canales; los canales de los partidos se suman
            // desde FutbolSource.loadAllMatches.
            futbolSeed = runCatching {
                context.resources.openRawResource(R.raw.futbol_seed)
                    .bufferedReader().use { it.readText() }
            }.getOrNull()?.let {
                runCatching { json.decodeFromString(ListSerializer(LiveCategory.serializer()), it) }.getOrNull()
            } ?: emptyList()
            val russia = runCatching {
                context.resources.openRawResource(R.raw.rusia_seed).bufferedReader().use { it.readText() }
            }.getOrNull()?.let {
                runCatching { json.decodeFromString(ListSerializer(LiveCategory.serializer()), it) }.getOrNull()
            } ?: emptyList()
            // Complemento Argentina.
            val argentina = runCatching {
                context.resources.openRawResource(R.raw.argentina_seed).bufferedReader().use { it.readText() }
            }.getOrNull()?.let {
                runCatching { json.decodeFromString(ListSerializer(LiveCategory.serializer()), it) }.getOrNull()
            } ?: emptyList()
            // Complemento MovieBox: se fusiona por categoría.
            val moviebox = runCatching {
                context.resources.openRawResource(R.raw.moviebox_seed).bufferedReader().use { it.readText() }
            }.getOrNull()?.let {
                runCatching { json.decodeFromString(ListSerializer(LiveCategory.serializer()), it) }.getOrNull()
            } ?: emptyList()
            // Unlike the complements, a missing or malformed live_seed throws out of load and
            // leaves loaded false, so the next call retries.
            val base = json.decodeFromString(ListSerializer(LiveCategory.serializer()), rawLive) + russia + argentina
            countries = mergeComplement(base, moviebox)
            // Arranque INSTANTÁNEO: fútbol desde el caché del último uso (0 seg de espera).
            categories.value = cachedFutbol() + countries
            loaded = true
        }
        // Runs on every load, not only the first. It is a no-op while a check is running or within
        // FUTBOL_RECHECK_MS of the last successful one.
        refreshFutbol() // verifica en vivo en background y actualiza la fila
    }

    /** Fútbol desde el caché de la última consulta, si no venció. Instantáneo, sin red. */
    private fun cachedFutbol(): List<LiveCategory> = runCatching {
        val at = cache.getLong(KEY_ONAIR_AT, 0L)
        // A missing timestamp reads as 0, so the cache counts as expired.
        if (System.currentTimeMillis() - at > ONAIR_CACHE_MS) emptyList()
        else cache.getString(KEY_ONAIR, null)?.let {
            json.decodeFromString(ListSerializer(LiveCategory.serializer()), it)
        } ?: emptyList()
    }.getOrDefault(emptyList())

    /** Combina [base] con [extra] por categoría id + playCode: agrega canales que falten
     *  en cada categoría y categorías nuevas. Solo suma. */
    private fun mergeComplement(base: List<LiveCategory>, extra: List<LiveCategory>): List<LiveCategory> {
        // Base categories keep their order and new categories from extra are appended. For
        // example, base A{x,y} plus extra A{y,z},B gives A{x,y,z},B.
        if (extra.isEmpty()) return base
        val byId = extra.associateBy { it.id }
        val merged = base.map { cat ->
            val add = byId[cat.id] ?: return@map cat
            val existing = cat.items.map { it.playCode }.toSet()
            cat.copy(items = cat.items + add.items.filter { it.playCode !in existing })
        }
        val haveCats = base.map { it.id }.toSet()
        return merged + extra.filter { it.id !in haveCats }
    }

    /**
     * FÚTBOL: toma la plantilla de canales (futbolSeed) más los canales de los partidos
     * (FutbolSource.loadAllMatches) que no estén en ella, verifica en paralelo cuáles están
     * al aire y los antepone al catálogo, guardándolos en caché. Revalida como mucho cada
     * [FUTBOL_RECHECK_MS]; si nada está al aire y no hay fila de fútbol, deja solo los países.
     */
    private fun refreshFutbol() {
        val now = System.currentTimeMillis()
        // Skips if a check is still running, or if the last check that found channels on the air
        // is under three minutes old.
        if ((futbolJob?.isActive == true) || now - futbolCheckedAt < FUTBOL_RECHECK_MS) return
        futbolJob = scope.launch {
            // Only the first category of futbol_seed is used. Without it, no check runs and the
            // catalog keeps its current rows.
            val seed = futbolSeed.firstOrNull() ?: return@launch
            val seedItems = seed.items
            val known = seedItems.map { it.mediaCode }.toSet()
            // Match channels are numbered after the highest seed number, for example 512 gives
            // 513, 514 and so on. With no seed items they start at 501.
            var nextNumber = (seedItems.maxOfOrNull { it.number } ?: 500) + 1
            // Canales de los partidos que aún no están en la plantilla.
            val matches = runCatching { futbol.loadAllMatches() }.getOrDefault(emptyList())
            // A match channel is kept only if its streamId is not already a seed mediaCode.
            // distinctBy adds a channel shared by several matches once.
            val mirror = matches.asSequence()
                .flatMap { it.channels.asSequence() }
                .filter { it.streamId.isNotBlank() && it.streamId !in known }
                .distinctBy { it.streamId }
                .map { ch ->
                    SeedChannel(
                        name = ch.name.ifBlank { ch.streamId },
                        number = nextNumber++,
                        mediaCode = ch.streamId,
                        token = "",
                        expiredEpochSec = 0L,
                        playCode = "futbol~" + ch.streamId
                    )
                }.toList()
            val items = seedItems + mirror
            // Verificar en PARALELO (async) cuáles están al aire.
            val aliveItems = items.map { async { if (futbol.isOnAir(it.mediaCode)) it else null } }
                .awaitAll().filterNotNull()
            Log.i("RangerStream", "fútbol al aire: ${aliveItems.size}/${items.size} → ${aliveItems.joinToString { it.mediaCode }}")
            // The timestamp only moves when something is on the air, so an empty result is retried
            // on the next load with no three-minute wait.
            if (aliveItems.isNotEmpty()) futbolCheckedAt = System.currentTimeMillis()
            // A non-empty result replaces the whole fútbol row. An empty result keeps any row
            // already shown, including one restored from the cache.
            val fresh = if (aliveItems.isEmpty()) emptyList() else listOf(seed.copy(items = aliveItems))
            // Persistimos el estado fresco para el próximo arranque.
            if (fresh.isNotEmpty()) {
                runCatching {
                    cache.edit()
                        .putString(KEY_ONAIR, json.encodeToString(ListSerializer(LiveCategory.serializer()), fresh))
                        .putLong(KEY_ONAIR_AT, System.currentTimeMillis())
                        .apply()
                }
                categories.value = fresh + countries
            } else if (categories.value.none { it.id == seed.id }) {
                // Nada al aire y sin fila de fútbol: quedan solo los países.
                categories.value = countries
            }
        }
    }

    /** Un [Channel] del [id] si está en alguna categoría (complemento incluido). */
    suspend fun channelById(id: String): Channel? {
        load()
        val all = categories.value.asSequence()
            .flatMap { it.items.asSequence() }
            .filter { it.mediaCode.isNotBlank() }
            .map { it.toDomain() }
            .toList()
        // Match EXACTO primero: "canal-13" no calza "canal-131".
        all.firstOrNull { it.id == id }?.let { return it }
        // Tolerancia: el id de un canal puede venir como "slug#<streamId>". Recortamos SOLO
        // el "#..." final del canal y matcheamos el slug EXACTO contra el id pedido.
        all.firstOrNull { it.id.substringBeforeLast("#") == id }?.let { return it }
        // Fútbol en vivo: id "futbol~<streamId>" que no está en el catálogo; se arma al vuelo.
        return syntheticFutbol(id)
    }

    /** Canal de fútbol "al aire" armado desde su id, sin depender del catálogo. null si
     *  no es un id de fútbol. */
    private fun syntheticFutbol(id: String): Channel? {
        // For example, "futbol~abc" becomes a channel named "abc" with number 0, even if it is not
        // in the catalog.
        if (!FutbolSource.isFutbolPlayCode(id)) return null
        val stream = id.removePrefix("futbol~")
        if (stream.isBlank()) return null
        return Channel(
            id = id,
            number = 0,
            name = stream,
            license = StreamLicense(id, stream, "", 0L)
        )
    }

    private companion object {
        /**
         * 3 minutes is 180,000 ms.
         */
        const val FUTBOL_RECHECK_MS = 3 * 60 * 1000L
        const val KEY_ONAIR = "onair"
        const val KEY_ONAIR_AT = "onair_at"
        /**
         * 2 hours is 7,200,000 ms.
         */
        const val ONAIR_CACHE_MS = 2 * 60 * 60 * 1000L
    }
}
