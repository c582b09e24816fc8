package com.privonia.data.repository

import android.util.Log
import com.privonia.domain.model.EpgProgram
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Guía EPG directa de Pluto TV mediante su endpoint /v2/guide/timelines:
 * title + start + stop en ISO. El resultado se entrega a [EpgRepository].
 *
 * Reusa el índice de canales ya cargado por [PlutoCatalog]: de cada canal
 * toma `playCode` (ej. "pluto~5d4e54f...") → id Pluto sin el prefijo, y
 * `name` como clave de la guía. Cache en memoria con TTL.
 */
@Singleton
class PlutoEpgRepository @Inject constructor(
    private val catalog: PlutoCatalog,
    private val streams: PlutoStreamRepository,
    private val epg: EpgRepository,
) {
    private val mutex = Mutex()
    private var lastLoadMs = 0L
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    suspend fun refresh() {
        withContext(Dispatchers.IO) {
            // Concurrent callers queue here. The next one sees the fresh lastLoadMs and returns
            // without loading again.
            mutex.withLock {
                // lastLoadMs is set only after a successful load, so a failed attempt retries on
                // the next call. Within 30 minutes of a success the call is a no-op.
                if (System.currentTimeMillis() - lastLoadMs < MAX_AGE_MS) return@withLock
                runCatching { load() }.onFailure { Log.i("RangerStream", "PlutoEPG: no se pudo actualizar ($it)") }
            }
        }
    }

    private suspend fun load() {
        catalog.load()                     // garantiza el índice de canales
        val categories = catalog.observe().first()
        // playCode "pluto~<id>" → name
        val ids = mutableMapOf<String, String>()   // plutoId → channel name
        for (ch in categories.flatMap { it.items }) {
            val id = ch.playCode.removePrefix("pluto~")
            // Only playCodes that actually carried the "pluto~" prefix count. If a Pluto id
            // repeats, the last name wins.
            if (id != ch.playCode && ch.name.isNotBlank()) ids[id] = ch.name
        }
        if (ids.isEmpty()) return

        // Obtiene un token de sesión de Pluto y el host de canales.
        val token = streams.sessionToken()
        val server = streams.channelsServer()
        // The window runs from 2h ago for 720 minutes, i.e. from now−2h to now+10h.
        val startIso = iso(System.currentTimeMillis() - PAST_MS)
        val out = HashMap<String, MutableList<EpgProgram>>()
        // Each request covers at most 50 channels, so 120 channels means 3 requests (50, 50, 20).
        for (batch in ids.keys.toList().chunked(BATCH)) {
            val url = "$server/v2/guide/timelines" +
                "?duration=$DURATION_MIN&start=$startIso&channelIds=${batch.joinToString(",")}"
            val body = http.newCall(
                Request.Builder().url(url)
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/json").build()
            ).execute().use { it.body?.string() ?: "" }
            // An empty or non-JSON body throws here and aborts the whole load, so the previous
            // guide stays in place.
            val data = JSONObject(body).optJSONArray("data") ?: continue
            for (i in 0 until data.length()) {
                val ch = data.getJSONObject(i)
                val name = ids[ch.optString("channelId")] ?: continue
                val timelines = ch.optJSONArray("timelines") ?: continue
                val list = out.getOrPut(name) { mutableListOf() }
                for (j in 0 until timelines.length()) {
                    val tl = timelines.getJSONObject(j)
                    val start = parseIsoMs(tl.optString("start"))
                    val stop = parseIsoMs(tl.optString("stop"))
                    // This drops entries with an unparsed start and entries with zero or negative
                    // length.
                    if (start > 0 && stop > start) {
                        list.add(EpgProgram(displayTitle(tl), start, stop))
                    }
                }
            }
        }
        // The whole guide is replaced. Channels absent from every response have no entry.
        epg.setPlutoGuide(out.mapValues { (_, l) -> l.sortedBy { it.startMs } })
        lastLoadMs = System.currentTimeMillis()
        Log.i("RangerStream", "PlutoEPG: guía de ${out.size} canales Pluto")
    }

    /** Título de EPG de Pluto, con contexto de temporada/episodio si lo trae
     *  (ej. "Título · T4 E7"). Degrada al título pelado si no hay datos de
     *  episodio. */
    private fun displayTitle(tl: JSONObject): String {
        val title = tl.optString("title")
            .takeIf { it.isNotBlank() } ?: "Programa"
        val ep = tl.optJSONObject("episode") ?: return title
        val season = ep.optInt("season", -1)
        val number = ep.optInt("number", -1)
        return when {
            // A season without an episode number falls back to the bare title.
            season > 0 && number > 0 -> "$title · T$season E$number"
            number > 0 -> "$title · E$number"
            else -> title
        }
    }

    private fun iso(ms: Long): String = ISO_FMT.get().format(Date(ms))

    private fun parseIsoMs(s: String): Long {
        if (s.isBlank()) return 0L
        // The pattern requires milliseconds, so "10:00:00Z" becomes "10:00:00.000Z". Unparsable or
        // blank values yield 0, which the caller rejects.
        val normalized = if (s.contains('.')) s else s.replace("Z", ".000Z")
        return runCatching { ISO_FMT.get().parse(normalized)?.time ?: 0L }.getOrDefault(0L)
    }

    private companion object {
        const val BATCH = 50                       // canales por request al timeline
        const val DURATION_MIN = 720
        const val PAST_MS = 2 * 60 * 60 * 1000L    // 2h hacia atrás
        const val MAX_AGE_MS = 30 * 60 * 1000L

        // SimpleDateFormat NO es thread-safe; un formatter por hilo evita
        // compartir una instancia entre hilos.
        val ISO_FMT: ThreadLocal<SimpleDateFormat> = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }
    }
}
