package com.privonia.data.futbol

import android.util.Base64
import com.privonia.data.repository.StreamEndpoints
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fuentes de fútbol (pestaña "Fútbol TV"):
 *  - Agenda del día: futbollibretv.sx/eventos.js.
 *  - Agendas JSON: api.wqxag.com/diaries.json y agenda18.com/agenda.json.
 *  - Resolución de un stream a su playbackURL .m3u8 a partir de la página del resolvedor.
 *
 * Cada resolución consulta la fuente en vivo; el id de cada canal es el `stream=`
 * del url del canal decodificado.
 */
@Singleton
class FutbolSource @Inject constructor() {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Cliente rápido sólo para la comprobación "al aire": timeouts cortos
     * (connect 5 s, read 6 s, total 8 s). Comparte pool con [client].
     */
    private val checkClient = client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    /** URL .m3u8 para reproducir, o null si no resuelve. */
    suspend fun resolveStream(streamId: String): String? = withContext(Dispatchers.IO) {
        resolvePlayable(streamId)
    }

    /**
     * Prueba las fuentes en orden (la18hd → streamtp → tvf90) y descarta las que
     * no devuelven un playlist válido.
     */
    private fun resolvePlayable(streamId: String, http: OkHttpClient = client): String? {
        // 1) la18hd.
        resolveLa18(streamId, http)?.let { u -> if (playlistOk(u, LA18_ORIGIN, http)) return u }
        // 2) streamtp: hasta dos intentos de resolver, una sola comprobación del playlist.
        var resolved: String? = null
        repeat(2) {
            if (resolved == null) resolved = resolveOnce(streamId, http)
        }
        resolved?.let { u ->
            if (playlistOk(u, RESOLVER_ORIGIN, http)) return u
        }
        // 3) tvf90 como último recurso.
        resolveTvf90(streamId, http)?.let { u ->
            if (playlistOk(u, "https://tvf90.com/", http)) return u
        }
        return null
    }

    /** El playlist responde 2xx y empieza por #EXTM3U. */
    private fun playlistOk(url: String, referer: String, http: OkHttpClient): Boolean =
        runCatching {
            http.newCall(
                Request.Builder().url(url)
                    .header("User-Agent", UA).header("Referer", referer).build()
            ).execute().use { r ->
                if (!r.isSuccessful) return@runCatching false
                r.body?.string().orEmpty().startsWith("#EXTM3U")
            }
        }.getOrDefault(false)

    private fun resolveOnce(streamId: String, http: OkHttpClient = client): String? = runCatching {
        http.newCall(
            Request.Builder().url(RESOLVER + streamId)
                .header("User-Agent", UA)
                .header("Referer", "$BASE/")
                .build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching null
            val body = resp.body?.string().orEmpty()
            PLAYBACK_URL.find(body)?.groupValues?.get(1)?.replace("\\/", "/")
        }
    }.getOrNull()

    /** Resolvedor la18hd (formato playbackURL, Referer la18). */
    private fun resolveLa18(streamId: String, http: OkHttpClient): String? = runCatching {
        http.newCall(
            Request.Builder().url(LA18_RESOLVER + streamId)
                .header("User-Agent", UA)
                .header("Referer", LA18_ORIGIN)
                .build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching null
            val body = resp.body?.string().orEmpty()
            PLAYBACK_URL.find(body)?.groupValues?.get(1)?.replace("\\/", "/")
        }
    }.getOrNull()

    /**
     * Resolvedores tvf90: devuelve la primera URL .m3u8 encontrada en la página
     * de alguno de ellos.
     */
    private fun resolveTvf90(streamId: String, http: OkHttpClient = client): String? {
        for (cycle in TVF90_RESOLVERS) {
            val m3u8 = runCatching {
                http.newCall(
                    Request.Builder().url(cycle + streamId)
                        .header("User-Agent", UA)
                        .header("Referer", "https://tvf90.com/online.php?stream=" + streamId)
                        .header("Origin", "https://tvf90.com")
                        .build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) return@runCatching null
                    val body = resp.body?.string().orEmpty()
                    TVF90_M3U8.find(body)?.value?.replace("\\/", "/")
                }
            }.getOrNull()
            if (m3u8 != null) return m3u8
        }
        return null
    }

    /**
     * ¿El canal está "al aire" ahora? Comprueba si realmente resuelve a un
     * playlist válido, usando el cliente de timeouts cortos.
     */
    suspend fun isOnAir(streamId: String): Boolean =
        withContext(Dispatchers.IO) { resolvePlayable(streamId, checkClient) != null }

    /** Agenda del día (eventos + canales con streamId). */
    suspend fun loadMatches(): List<MatchEvent> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(BASE + "/eventos.js")
                .header("User-Agent", UA).build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching emptyList<MatchEvent>()
                val js = resp.body?.string().orEmpty()
                parseMatches(js)
            }
        }.getOrDefault(emptyList())
    }

    /** Agenda de api.wqxag.com (diaries.json). */
    suspend fun loadMatchesPlay(): List<MatchEvent> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(PLAY_AGENDA)
                .header("User-Agent", UA).build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching emptyList<MatchEvent>()
                val json = resp.body?.string().orEmpty()
                parsePlayAgenda(json)
            }
        }.getOrDefault(emptyList())
    }

    /** Agenda de Play primero, con los eventos de futbollibretv fusionados sin duplicados. */
    suspend fun loadAllMatchesOld(): List<MatchEvent> {
        val play = loadMatchesPlay()
        val tv = loadMatches()
        return mergeAgendas(play, tv)
    }

    /** Agenda de agenda18.com, limitada a los deportes de [SPORT_MINUTES] o sin deporte. */
    suspend fun loadAllMatches(): List<MatchEvent> = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(AGENDA18)
            .header("User-Agent", UA).header("Referer", "https://futbollibresgol.pe/")
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("agenda18 HTTP ${resp.code}")
            val json = resp.body?.string().orEmpty()
            parsePlayAgenda(json, AGENDA18_IMAGES).filter {
                it.sport.isBlank() || it.sport in SPORT_MINUTES
            }
        }
    }

    companion object {
        /** api.wqxag.com: agenda de eventos. */
        val PLAY_AGENDA get() = StreamEndpoints.url("futbol", "https://api.wqxag.com/diaries.json")
        val BASE get() = StreamEndpoints.url("futbol", "https://futbollibretv.sx")
        val RESOLVER get() = StreamEndpoints.url("futbol", "https://streamtp-golden1.click/global1.php?stream=")

        /** Agenda de agenda18.com y su servidor de imágenes. */
        val AGENDA18 get() = StreamEndpoints.url("futbol", "https://agenda18.com/agenda.json")
        const val AGENDA18_IMAGES = "https://img.agenda18.com"

        /** la18hd: resolvedor (Referer la18). */
        val LA18_RESOLVER get() = StreamEndpoints.url("futbol", "https://la18hd.su/vivo/canal.php?stream=")
        const val LA18_ORIGIN = "https://la18hd.su/"

        /** Prefijo de playCode para distinguir fútbol TV del catálogo IPTV. */
        const val FUTBOL_PLAYCODE_PREFIX = "futbol~"

        fun isFutbolPlayCode(playCode: String): Boolean =
            playCode.startsWith(FUTBOL_PLAYCODE_PREFIX)

        /** Resolvedores tvf90, en orden de prueba. */
        val TVF90_RESOLVERS get() = listOf(
            "https://tvf90.com/5.php?stream=",
            "https://tvf90.com/6.php?stream=",
        ).map { StreamEndpoints.url("futbol", it) }
        private val TVF90_M3U8 = Regex("""https?://[^"' <)]+\.m3u8[^"' <)]*""")
        private const val UA =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36 Edg/130.0.2849.80"

        /** Origen del resolvedor streamtp (Referer al comprobar el playlist). */
        private const val RESOLVER_ORIGIN = "https://streamtp-golden1.click/"
        private val PLAYBACK_URL = Regex("""playbackURL\s*=\s*"([^"]+)"""")

        private val EVENT = Regex(
            """clase:\s*"([^"]*)"\s*,\s*titulo:\s*"([^"]*)"\s*,\s*hora:\s*"([^"]*)"\s*,\s*canales:\s*\[(.*?)\]""",
            RegexOption.DOT_MATCHES_ALL
        )
        private val CANAL = Regex(
            """nombre:\s*"([^"]*)"\s*,\s*calidad:\s*"([^"]*)"\s*,\s*url:\s*"([^"]*)""""
        )
        private val R_PARAM = Regex("""\?r=([A-Za-z0-9+/=]+)""")
        private val STREAM_ID = Regex("""stream=([a-z0-9_]+)""")

        fun parseMatches(body: String): List<MatchEvent> {
            val out = mutableListOf<MatchEvent>()
            for (ev in EVENT.findAll(body)) {
                val canales = CANAL.findAll(ev.groupValues[4]).mapNotNull { c ->
                    val id = streamIdOf(c.groupValues[3]) ?: return@mapNotNull null
                    MatchChannel(c.groupValues[1], c.groupValues[2], id)
                }.toList()
                out += MatchEvent(
                    league = "",
                    sport = ev.groupValues[1],
                    title = ev.groupValues[2],
                    timeRaw = ev.groupValues[3],
                    channels = canales
                )
            }
            return out
        }

        /**
         * Extrae el stream id del url `...?r=<base64>` decodificando el base64
         * y leyendo el `stream=` de adentro. Descarta los que apuntan a
         * tarjetarojita o a /drm/.
         */
        private fun streamIdOf(b64url: String): String? {
            val enc = R_PARAM.find(b64url)?.groupValues?.get(1) ?: return null
            val dec = runCatching {
                String(Base64.decode(enc, Base64.DEFAULT), Charsets.UTF_8)
            }.getOrNull() ?: return null
            if (dec.contains("tarjetarojita", ignoreCase = true) ||
                dec.contains("/drm/", ignoreCase = true)
            ) return null
            return STREAM_ID.find(dec)?.groupValues?.get(1)
        }

        /** Duración asumida (min) por deporte. */
        val SPORT_MINUTES = mapOf(
            "futbol" to 180,
            "basketball" to 180,
            "tennis" to 240,
            "formula1" to 180,
            "boxing" to 300,
            "mma(ufc)" to 300,
            "wwe" to 240,
        )

        /**
         * Convierte la agenda JSON (data[].attributes) en el modelo común:
         *  - title = diary_description con espacios normalizados.
         *  - time = "HH:mm" de diary_hour.
         *  - channels = embeds.data[].attributes (embed_iframe → stream id, embed_name).
         *  - logo = country.data.attributes.image; las rutas relativas usan [imageBase].
         */
        fun parsePlayAgenda(body: String, imageBase: String? = null): List<MatchEvent> {
            val data = runCatching {
                JSONObject(body).optJSONArray("data")
            }.getOrNull() ?: return emptyList()
            val out = mutableListOf<MatchEvent>()
            for (i in 0 until data.length()) {
                val attributes = data.optJSONObject(i)?.optJSONObject("attributes") ?: continue
                val title = attributes.optString("diary_description")
                    .split(Regex("\\s+"))
                    .joinToString(" ")
                    .trim()
                if (title.isBlank()) continue

                val channels = mutableListOf<MatchChannel>()
                val embedsData = attributes.optJSONObject("embeds")?.optJSONArray("data")
                if (embedsData != null) {
                    for (j in 0 until embedsData.length()) {
                        val embedAttributes = embedsData.optJSONObject(j)
                            ?.optJSONObject("attributes") ?: continue
                        val embedIframe = embedAttributes.optString("embed_iframe")
                        val streamId = streamIdOf(embedIframe) ?: continue
                        if (channels.any { it.streamId == streamId }) continue
                        val rawName = embedAttributes.optString("embed_name").trim()
                        // Nombre sin lo que sigue a "|"; si ya está en uso, el nombre completo.
                        val noQuality = rawName.substringBefore("|").trim().ifEmpty { rawName }
                        val finalName = if (channels.any { it.name == noQuality }) rawName else noQuality
                        channels += MatchChannel(
                            name = finalName,
                            quality = "",
                            streamId = streamId
                        )
                    }
                }

                val country = attributes.optJSONObject("country")
                    ?.optJSONObject("data")?.optJSONObject("attributes")
                var image = country?.optJSONObject("image")?.optJSONObject("data")
                    ?.optJSONObject("attributes")?.optString("url").orEmpty()
                if (!image.startsWith("http")) {
                    image = if (image.startsWith("/") && imageBase != null)
                        imageBase + image else ""
                }

                out += MatchEvent(
                    title = title,
                    timeRaw = attributes.optString("diary_hour").take(5),
                    channels = channels,
                    timeZone = "America/Lima",
                    league = country?.optString("name").orEmpty(),
                    date = attributes.optString("date_diary"),
                    sport = attributes.optString("deportes").trim().lowercase(Locale.ROOT),
                    featured = attributes.optBoolean("destacado", false),
                    imageUrl = image
                )
            }
            return out
        }

        // ─── Fusión de agendas ───────────────────────────────────────
        // Los eventos extra se suman a los principales deduplicando por equipos.
        private fun teamsKey(title: String): Set<String> =
            title.substringAfterLast(':').ifBlank { title }.lowercase()
                .split(Regex("[^a-z0-9áéíóúüñ]+"))
                .filter { it.length > 2 && it !in STOPWORDS }
                .toSet()

        private val STOPWORDS =
            setOf("vs", "fc", "cf", "sc", "cd", "ac", "ud", "the", "de", "del", "la", "los", "las")

        fun mergeAgendas(primary: List<MatchEvent>, extra: List<MatchEvent>): List<MatchEvent> {
            val out = primary.toMutableList()
            val keys = primary.map { teamsKey(it.title) }.toMutableList()
            for (ev in extra) {
                val k = teamsKey(ev.title)
                val match = keys.indexOfFirst { existing ->
                    existing.isNotEmpty() && k.isNotEmpty() && (
                        k.containsAll(existing) || existing.containsAll(k)
                        )
                }
                if (match >= 0) {
                    val base = out[match]
                    val seen = base.channels.map { it.streamId }.toMutableSet()
                    out[match] = base.copy(channels = base.channels + ev.channels.filter { seen.add(it.streamId) })
                } else {
                    out += ev
                    keys += k
                }
            }
            return out
        }
    }
}
