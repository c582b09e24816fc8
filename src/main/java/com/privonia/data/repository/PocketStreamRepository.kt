/*
 * Turns a catalogue code into a playable HLS URL and serves season and episode listings for it.
 * resolveVod builds an embed page URL from the code. resolveEmbed scrapes that page for hoster
 * links, and resolveMorencius unpacks each hoster page to pick a playlist that does not answer
 * 404. Episode listings come from a form POST parsed by fetchSerie and are reused through
 * seasonEpisodes, which locate and firstEpisode build on. Resolved URLs and listings stay in
 * process-wide maps for 30 minutes, and anything that is not a matching code goes to the delegate.
 */
package com.privonia.data.repository

import android.util.Log
import com.privonia.data.api.DohFallbackDns
import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.PlayUnavailableException
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.StreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Fuente PocketPlay (películas y series). Para un código de Pocket se reconstruye el embed
 * (…/movie-embed/<keyId> o …/episode-embed/<keyId>/<s>/<e>), se extraen sus
 * hosters (…/embed/…) y se decide la URL HLS final con morencius. Lo que no es
 * de Pocket se delega.
 */
@Singleton
class PocketStreamRepository @Inject constructor(
    private val delegate: LaMovieStreamRepository,
) : StreamRepository {

    override suspend fun resolve(channel: Channel): StreamInfo = delegate.resolve(channel)

    override suspend fun resolveVod(request: VodPlayRequest): StreamInfo {
        // The program content id is checked before the series id, so the program id wins when both
        // match. When neither matches, the whole request goes to the delegate.
        val code = when {
            isPocketPlayCode(request.programContentId) -> request.programContentId
            isPocketPlayCode(request.seriesContentId) -> request.seriesContentId
            else -> return delegate.resolveVod(request)
        }
        val keyId = PocketCatalog.keyIdOf(code)
        val ep = PocketCatalog.episodeOf(code)
        // An explicit episode supplies the season and episode path segments. Otherwise the first
        // listed episode is tried. Any failure or empty listing falls back to the movie embed.
        val embed = if (ep != null) {
            "$EMBED_BASE/episode-embed/$keyId/${ep.first}/${ep.second}"
        } else {
            val first = runCatching { firstEpisode(keyId) }.getOrNull()
            first?.let { "$EMBED_BASE/episode-embed/$keyId/${it.first}/${it.second}" }
                ?: "$EMBED_BASE/movie-embed/$keyId"
        }
        // Throws PlayUnavailableException when no hoster yields a playlist, and the exception
        // propagates to the caller.
        val url = resolveEmbed(embed)
        // episodeNumber is 0 when the code carried no episode, even if the first episode was
        // picked above.
        return StreamInfo(
            code,
            url,
            mapOf("User-Agent" to Mobile),
            subtitles = emptyList(),
            episodeNumber = ep?.second ?: 0,
        )
    }

    override suspend fun currentSession(): PlaySession? = delegate.currentSession()

    // ── índice de series ──
    data class EpRef(val id: String, val name: String, val number: Int, val still: String = "")
    /**
     * Position of one episode: all season numbers in ascending order, the season holding it, that
     * season's list and the index within it.
     */
    data class Spot(val seasons: List<Int>, val season: Int, val episodes: List<EpRef>, val index: Int)

    companion object {
        const val PLAY_PREFIX = "pocket~"
        private val API get() = StreamEndpoints.url("pocket_api", "https://pocketv2.pocketplaypro.com/api")
        private val EMBED_BASE get() = StreamEndpoints.url("pocket_api", "https://pocketv2.pocketplaypro.com")
        private const val KEY = "YOUR_POCKET_API_KEY"
        private const val Mobile =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36"
        // One client is shared by every request in this object, and name lookups go through
        // DohFallbackDns.
        private val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(25, TimeUnit.SECONDS)
            .dns(DohFallbackDns).build()
        // Maps an embed URL to the resolved stream URL and the time it was stored. It is guarded
        // by synchronized on the map itself because calls can overlap on the IO dispatcher.
        private val cache = HashMap<String, Pair<String, Long>>()
        // 30 minutes, or 1,800,000 ms, for both caches.
        private const val CACHE_MS = 30L * 60_000L
        // Matches any http or https URL up to a quote, whitespace or angle bracket. Only matches
        // containing "/embed/" are kept as hosters.
        private val HOSTER = Regex("""https?://[^"'\s<>]+""")
        // Captures a "hlsN":"path" pair, with the key in group 1 and the possibly relative path in
        // group 2.
        private val HLS_LINK = Regex("""\"(hls\d)\":\"([^\"]+)\"""")
        // keyId → episodios por temporada, con la hora en que se obtuvieron.
        private val episodesCache = HashMap<String, Pair<Map<Int, List<EpRef>>, Long>>()

        fun isPocketPlayCode(contentId: String): Boolean =
            com.privonia.data.repository.PocketCatalog.isPocketPlayCode(contentId)

        suspend fun resolveEmbed(embedUrl: String): String = withContext(Dispatchers.IO) {
            synchronized(cache) {
                // A fresh hit returns straight out of withContext with no network call. An older
                // entry is ignored but stays in the map until it is overwritten.
                cache[embedUrl]?.let { (u, t) -> if (System.currentTimeMillis() - t < CACHE_MS) return@withContext u }
            }
            // Hasta 4 intentos sobre el embed antes de rendirse.
            repeat(4) {
                // Each attempt refetches the page and drops duplicates, so the same hoster is
                // tried only once per round.
                val hosters = try {
                    HOSTER.findAll(get(embedUrl)).map { it.value }.distinct()
                        .filter { "/embed/" in it }.toList()
                } catch (e: Throwable) {
                    Log.i("RangerStream", "Pocket embed get falló: $e")
                    // A failed page fetch ends only this round, and the next of the four starts at
                    // once with no delay.
                    return@repeat
                }
                Log.i("RangerStream", "Pocket embed intento $it: ${hosters.size} hosters $hosters")
                for (h in hosters) {
                    // An error from one hoster is logged and the loop moves on, so one broken
                    // hoster does not end the round.
                    val u = try { resolveMorencius(h) } catch (e: Throwable) {
                        Log.i("RangerStream", "Pocket hoster $h falló: $e")
                        null
                    }
                    if (u != null) {
                        synchronized(cache) { cache[embedUrl] = u to System.currentTimeMillis() }
                        return@withContext u
                    }
                }
            }
            // Reached only after four rounds give no URL. Nothing is cached for the failure, so
            // the next call starts over.
            throw PlayUnavailableException("Pocket: sin servidor resoluble")
        }

        /** El eval empaquetado trae links por carpeta (hls4…hls1);
         *  se elige el primero cuya playlist no responda 404. */
        private suspend fun resolveMorencius(morUrl: String): String? {
            // An empty unpack result means this hoster yields nothing.
            val decoded = LaMovieStreamRepository.unpackEval(get(morUrl))
            if (decoded.isEmpty()) return null
            val base = URI(morUrl)
            // Relative paths are resolved against the hoster page URL. If a key appears twice, the
            // later match wins.
            val links = HLS_LINK.findAll(decoded)
                .associate { it.groupValues[1] to base.resolve(it.groupValues[2]).toString() }
            Log.i("RangerStream", "Pocket morencius decoded=${decoded.length} urls=${links.keys}")
            // Keys are tried from hls4 down to hls1, skipping absent ones. Two keys pointing at
            // the same URL are checked only once.
            for (u in listOf("hls4", "hls3", "hls2", "hls1").mapNotNull { links[it] }.distinct()) {
                if (!isMissingPlaylist(u)) return u
            }
            return null
        }

        // Only a definite 404 counts as missing. Other statuses and IOExceptions count as
        // available, so such a link is still returned.
        private fun isMissingPlaylist(url: String): Boolean {
            val req = Request.Builder().url(url).header("User-Agent", Mobile).build()
            return try {
                http.newCall(req).execute().use { it.code == 404 }
            } catch (e: IOException) {
                false
            }
        }

        // Seasons are scanned in ascending order, and the first matching id wins. Returns null
        // when the listing is empty or holds no such id.
        suspend fun locate(keyId: String, epId: String): Spot? {
            val map = seasonEpisodes(keyId)
            val seasons = map.keys.sorted()
            for (s in seasons) {
                val eps = map[s] ?: continue
                val idx = eps.indexOfFirst { it.id == epId }
                if (idx >= 0) return Spot(seasons, s, eps, idx)
            }
            return null
        }

        suspend fun seasonEpisodes(keyId: String): Map<Int, List<EpRef>> {
            synchronized(episodesCache) {
                episodesCache[keyId]?.let { (e, t) -> if (System.currentTimeMillis() - t < CACHE_MS) return e }
            }
            val parsed = fetchSerie(keyId)
            // An empty result is not cached, so a series with no parsed seasons is fetched again
            // on every call.
            if (parsed.isNotEmpty()) {
                synchronized(episodesCache) { episodesCache[keyId] = parsed to System.currentTimeMillis() }
            }
            return parsed
        }

        // Returns the lowest season number and the number of the first episode in its list. For
        // example, seasons 2 and 1, with season 1 listing episodes 3 and 4, give 1 to 3.
        suspend fun firstEpisode(keyId: String): Pair<Int, Int>? {
            val seasons = seasonEpisodes(keyId)
            val s = seasons.keys.minOrNull() ?: return null
            val e = seasons[s]?.firstOrNull()?.number ?: return null
            return s to e
        }

        private suspend fun fetchSerie(keyId: String): Map<Int, List<EpRef>> = withContext(Dispatchers.IO) {
            val body = postForm("$API/serie", "serie" to keyId)
            // A missing "data" or "seasons" gives an empty map, while malformed JSON makes
            // JSONObject throw.
            val data = JSONObject(body).optJSONObject("data") ?: return@withContext emptyMap()
            val seasons = data.optJSONArray("seasons") ?: return@withContext emptyMap()
            val out = LinkedHashMap<Int, List<EpRef>>()
            for (i in 0 until seasons.length()) {
                val sObj = seasons.optJSONObject(i) ?: continue
                // Non-integer season numbers are skipped. A repeated season number replaces the
                // earlier list but keeps its first position in the LinkedHashMap.
                val sn = sObj.optString("season_number").toIntOrNull() ?: continue
                val eps = sObj.optJSONArray("episodes")
                val list = ArrayList<EpRef>()
                for (j in 0 until (eps?.length() ?: 0)) {
                    val e = eps?.optJSONObject(j) ?: continue
                    // Without a numeric episode_number, the position plus one is used, so the
                    // third entry becomes episode 3.
                    val en = e.optString("episode_number").toIntOrNull() ?: (j + 1)
                    // Ids take the form keyId#season#episode; for example, key k, season 2,
                    // episode 5 gives k#2#5. A blank title becomes "Episodio N", and the still is
                    // a full image URL only when its path starts with a slash.
                    list.add(EpRef("$keyId#$sn#$en", e.optString("title").ifEmpty { "Episodio $en" }, en, e.optString("tmdb_path_still").let { tp -> if (tp.startsWith("/")) "https://image.tmdb.org/t/p/w300$tp" else "" }))
                }
                out[sn] = list
            }
            out
        }

        // ── http ──
        private fun get(url: String): String {
            // Blocking call: any non-2xx status throws PlayUnavailableException, and a missing
            // body yields an empty string.
            val req = Request.Builder().url(url).header("User-Agent", Mobile).header("Accept", "*/*").build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw PlayUnavailableException("Pocket: HTTP ${resp.code}")
                return resp.body?.string().orEmpty()
            }
        }

        private fun postForm(url: String, vararg fields: Pair<String, String>): String {
            val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
            // Sends the fields as a URL-encoded form with the x-api-key header, and follows the
            // same status and body rules as get.
            val req = Request.Builder().url(url).header("x-api-key", KEY).header("User-Agent", Mobile).post(form).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw PlayUnavailableException("Pocket: HTTP ${resp.code}")
                return resp.body?.string().orEmpty()
            }
        }
    }
}
