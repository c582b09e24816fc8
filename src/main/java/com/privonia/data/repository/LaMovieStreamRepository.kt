/*
 * Resolves VOD play requests whose content ids are this source's play codes into a stream: an HLS
 * playlist, vtt subtitles and, for series episodes, the episode number. Channel lookups, sessions
 * and all other VOD requests are passed unchanged to the wrapped UltraStreamRepository. To resolve
 * a stream, it asks the wp-api player endpoint for a post's embeds, picks one, downloads that
 * page, expands the packed player script and pulls the URLs out with regexes. The companion object
 * holds state shared by every caller: one HTTP client and two in-memory caches, with entries valid
 * for 30 minutes. It also serves slider highlights and per-season episode lists, which locate
 * walks to find an episode.
 */
package com.privonia.data.repository

import com.privonia.data.api.DohFallbackDns
import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.PlayUnavailableException
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.SubtitleTrack
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.StreamRepository
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fuente VOD de lamovie.org: resuelve contra la API `wp-api/v1` (metadatos + embeds)
 * y desempaqueta el script P.A.C.K.E.R. del reproductor.
 *
 * Decorador sobre [UltraStreamRepository]:
 *  - canales y playCodes que no son de LaMovie → tal cual (delegate).
 *  - playCode `lamovie~<postId>` → resolución propia.
 */
@Singleton
class LaMovieStreamRepository @Inject constructor(
    private val delegate: UltraStreamRepository,
) : StreamRepository {

    override suspend fun resolve(channel: Channel): StreamInfo = delegate.resolve(channel)

    override suspend fun currentSession(): PlaySession? = delegate.currentSession()

    /**
     * The program id is checked before the series id, so the HTTP work below only runs when one of
     * them is a play code for this source.
     */
    override suspend fun resolveVod(request: VodPlayRequest): StreamInfo {
        val id = when {
            isLaMoviePlayCode(request.programContentId) -> request.programContentId
            isLaMoviePlayCode(request.seriesContentId) -> request.seriesContentId
            else -> return delegate.resolveVod(request)
        }
        // PlayUnavailableException from resolvePlayable (no embed, no m3u8 or an HTTP error on the
        // embed page) is not caught here and reaches the caller.
        val p = resolvePlayable(postIdOf(id))
        // Número del episodio dentro de su temporada, si el playCode es un episodio de una serie de LaMovie.
        val episode = if (id != request.seriesContentId && isLaMoviePlayCode(request.seriesContentId)) {
            // The lookup only runs when the played id is not the series id itself. A network or
            // JSON failure in locate becomes 0, the same as an episode that is not found, so
            // playback never fails because of the episode number.
            runCatching { locate(postIdOf(request.seriesContentId), postIdOf(id))?.number }.getOrNull() ?: 0
        } else 0
        // The player gets the same browser User-Agent that get sends. Every subtitle is typed
        // text/vtt because TRACK only matches .vtt URLs.
        return StreamInfo(
            channelId = id,
            playlistUrl = p.hls,
            headers = mapOf("User-Agent" to BROWSER_UA),
            subtitles = p.subtitles.map { SubtitleTrack(it.url, "text/vtt", it.lang) },
            episodeNumber = episode,
        )
    }

    // ─── Resolución del reproductor ───

    data class Sub(val url: String, val lang: String)

    /**
     * hls is the first m3u8 URL in the expanded script, and subtitles keep their document order.
     */
    data class Playable(val hls: String, val subtitles: List<Sub>)

    suspend fun resolvePlayable(postId: String): Playable = withContext(Dispatchers.IO) {
        /**
         * A hit returns straight out of withContext from inside the lock. For example, an entry
         * stored at time t is reused until t+1,800,000 ms and refetched after that. Expired
         * entries are only overwritten, never removed.
         */
        synchronized(cache) { cache[postId]?.let { (p, t) -> if (System.currentTimeMillis() - t < CACHE_MS) return@withContext p } }
        /**
         * Any error fetching or parsing the player JSON becomes an empty list, so it surfaces as
         * the "sin embed" exception rather than the HTTP code.
         */
        val embeds = runCatching {
            val data = JSONObject(get("$API/player?postId=$postId&demo=0"))
                .optJSONObject("data")?.optJSONArray("embeds")
            (0 until (data?.length() ?: 0)).mapNotNull { i ->
                data?.optJSONObject(i)?.let { it.optString("server") to it.optString("url") }
            }
        }.getOrElse { emptyList() }
        /**
         * Order of preference: a server named LaMovie (case-insensitive), then the first URL
         * containing "vimeos.", and otherwise it fails.
         */
        val url = embeds.firstOrNull { it.first.equals("LaMovie", true) }?.second
            ?: embeds.firstOrNull { it.second.contains("vimeos.") }?.second
            ?: throw PlayUnavailableException("LaMovie: sin embed de reproducción")
        /**
         * unpackEval returns "" when the page has no packed block, and extractStream then returns
         * null, which throws on the next line.
         */
        val decoded = unpackEval(get(url))
        val parsed = extractStream(decoded) ?: throw PlayUnavailableException("LaMovie: stream no encontrado")
        /**
         * Only successful results are stored, so failures are retried on the next call. Two
         * concurrent misses both fetch, and the later write wins.
         */
        synchronized(cache) { cache[postId] = parsed to System.currentTimeMillis() }
        parsed
    }

    // ─── Banner (hero) y episodios (serie) vía wp-api ───

    data class HeroRef(
        val id: String, val title: String, val originalTitle: String,
        val overview: String, val year: String, val rating: String, val backdrop: String,
    )

    /**
     * duration is "h:mm:00" or empty, and still is a full image URL or empty, as built in
     * fetchEpisodes.
     */
    data class EpisodeRef(
        val id: String, val name: String, val number: Int,
        val duration: String, val still: String = "",
    )

    /**
     * seasons is the list the API reports for the series, which can be empty, and episodes belong
     * to the one season requested.
     */
    data class SeasonEpisodes(val seasons: List<Int>, val episodes: List<EpisodeRef>)

    /** Ubicación de un episodio: temporadas de la serie, la temporada que lo contiene,
     *  su lista de episodios y su posición en ella. */
    data class EpisodeSpot(
        val seasons: List<Int>, val season: Int,
        val episodes: List<EpisodeRef>, val index: Int,
    ) {
        /**
         * When built by locate, index comes from indexOfFirst and is non-negative, so the lookup
         * stays in range.
         */
        val number: Int get() = episodes[index].number
    }

    companion object {
        /**
         * The getter calls StreamEndpoints.url on every access instead of storing the result once.
         */
        private val API get() = StreamEndpoints.url("lamovie_api", "https://lamovie.org/wp-api/v1")
        private const val IMG_BASE = "https://lamovie.org/wp-content/uploads"
        const val PLAY_PREFIX = "lamovie~"

        /** User-Agent de navegador para las peticiones y la reproducción. */
        const val BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36"

        /**
         * Shared by every request. The 25 s callTimeout bounds the whole call, including the body
         * read inside get, so it ends the call before the 30 s read timeout can.
         */
        private val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .dns(DohFallbackDns)
            .build()

        /**
         * 30 minutes, or 1,800,000 ms, for both caches.
         */
        private const val CACHE_MS = 30L * 60_000L
        /**
         * Keyed by post id, with the result and its store time. Access is synchronized on the map
         * itself.
         */
        private val cache = HashMap<String, Pair<Playable, Long>>()
        private val episodesCache = HashMap<String, Pair<SeasonEpisodes, Long>>()

        fun isLaMoviePlayCode(contentId: String): Boolean = LaMovieCatalog.isLaMoviePlayCode(contentId)

        fun postIdOf(contentId: String): String = LaMovieCatalog.postIdOf(contentId)

        /**
         * Blocking call: resolvePlayable, hero and fetchEpisodes run it on Dispatchers.IO. A
         * non-2xx status throws with the code, and a missing body yields "".
         */
        private fun get(url: String): String = http.newCall(
            Request.Builder().url(url).header("User-Agent", BROWSER_UA).header("Accept", "*/*").build(),
        ).execute().use { r ->
            if (!r.isSuccessful) throw PlayUnavailableException("LaMovie: HTTP ${r.code}")
            r.body?.string() ?: ""
        }

        /**
         * Group 1 is the quoted payload (escaped quotes allowed), group 2 the radix and group 4
         * the pipe-separated word table. The lazy .*? skips the function body, and DOT_MATCHES_ALL
         * lets that body span lines.
         */
        private val PACKER = Regex(
            """eval\(function\(p,a,c,k,e,d\)\{.*?\}\('((?:\\'|[^'])*)',(\d+),(\d+),'((?:\\'|[^'])*)'\.split\('\|'\)""",
            RegexOption.DOT_MATCHES_ALL,
        )
        private val STREAM_FILE = Regex("""file\s*:\s*"(https?://[^"]+\.m3u8[^"]*)"""")
        /**
         * Matches only objects where file comes before label. The label is kept as the subtitle's
         * language.
         */
        private val TRACK = Regex("""\{\s*file\s*:\s*"(https?://[^"]+\.vtt[^"]*)"\s*,\s*label\s*:\s*"([^"]*)"""")

        /** Decodifica el bloque `eval(function(p,a,c,k,e,d)...)` (P.A.C.K.E.R.). */
        internal fun unpackEval(html: String): String {
            val m = PACKER.find(html) ?: return ""
            // Only \' is unescaped, and other backslash sequences stay as written.
            val p = m.groupValues[1].replace("\\'", "'")
            val a = m.groupValues[2].toIntOrNull() ?: return ""
            val table = m.groupValues[4].split('|')
            val sb = StringBuilder(p.length)
            var i = 0
            val n = p.length
            while (i < n) {
                val ch = p[i]
                // A token is a maximal run of [0-9a-zA-Z] that starts where the previous character
                // is not one. Characters such as _ or $ split tokens and are copied as they are.
                if (isWordChar(ch) && (i == 0 || !isWordChar(p[i - 1]))) {
                    var j = i
                    while (j < n && isWordChar(p[j])) j++
                    val token = p.substring(i, j)
                    val idx = digitValue(token, a)
                    // For example, with radix 62 the token "1b" gives 1*62+11 = 73 and becomes
                    // table[73]. An empty slot or an index out of range (including -1) keeps the
                    // token unchanged.
                    if (idx in table.indices && table[idx].isNotEmpty()) sb.append(table[idx]) else sb.append(p, i, j)
                    i = j
                } else {
                    sb.append(ch); i++
                }
            }
            return sb.toString()
        }

        private fun isWordChar(ch: Char): Boolean =
            ch in '0'..'9' || ch in 'a'..'z' || ch in 'A'..'Z'

        /**
         * Digits map 0-9 to 0-9, a-z to 10-35 and A-Z to 36-61. With radix 10, "a" is 10 and is
         * rejected.
         */
        private fun digitValue(s: String, radix: Int): Int {
            var v = 0L
            for (ch in s) {
                val d = when (ch) {
                    in '0'..'9' -> ch - '0'
                    in 'a'..'z' -> ch - 'a' + 10
                    in 'A'..'Z' -> ch - 'A' + 36
                    else -> return -1
                }
                if (d >= radix) return -1
                v = v * radix + d
                // The cap keeps long tokens from overflowing before toInt, and -1 always falls
                // outside the table.
                if (v > 1_000_000) return -1
            }
            return v.toInt()
        }

        /** [decoded] ya desempaquetado. null si no hay m3u8. */
        internal fun extractStream(decoded: String): Playable? {
            val hls = STREAM_FILE.find(decoded)?.groupValues?.get(1) ?: return null
            // Every vtt track is collected, unlike hls, where only the first match counts.
            val subs = TRACK.findAll(decoded).map { Sub(it.groupValues[1], it.groupValues[2]) }.toList()
            return Playable(hls = hls, subtitles = subs)
        }

        /** Destacados del slider de lamovie (hasta [limit]). */
        suspend fun hero(limit: Int = 10): List<HeroRef> = withContext(Dispatchers.IO) {
            // Unlike resolvePlayable, any HTTP or JSON error here propagates to the caller.
            val data = JSONObject(get("$API/sliders?page=1&postType=any&postsPerPage=$limit"))
                .optJSONObject("data")?.optJSONArray("posts")
            (0 until (data?.length() ?: 0)).mapNotNull { i ->
                val it = data?.optJSONObject(i) ?: return@mapNotNull null
                val id = it.optString("_id").ifEmpty { return@mapNotNull null }
                val back = it.optJSONObject("images")?.optString("backdrop").orEmpty()
                // year keeps the first four digits of release_date, so "2023-05-12" gives "2023".
                // backdrop prefixes a relative path with IMG_BASE.
                HeroRef(
                    id = id,
                    title = it.optString("title"),
                    originalTitle = it.optString("original_title"),
                    overview = it.optString("overview"),
                    year = it.optString("release_date").filter(Char::isDigit).take(4),
                    rating = it.optString("rating"),
                    backdrop = if (back.isEmpty()) "" else "$IMG_BASE$back",
                )
            }
        }

        /** Localiza [episodePostId] dentro de [seriesPostId] recorriendo cada temporada una
         *  sola vez (las ya pedidas se reutilizan del caché) hasta encontrarlo. */
        suspend fun locate(seriesPostId: String, episodePostId: String): EpisodeSpot? {
            // Season 1 is fetched first because its response carries the season list. A series
            // reporting no seasons is still searched as season 1.
            val first = episodes(seriesPostId, 1)
            val seasons = first.seasons.ifEmpty { listOf(1) }.sorted()
            for (s in seasons) {
                // Sorting makes [2,1,3] search 1, 2 and 3 in turn. Season 1 reuses the first
                // response, and the rest go through the episodes cache.
                val list = if (s == 1) first.episodes else episodes(seriesPostId, s).episodes
                val i = list.indexOfFirst { it.id == episodePostId }
                if (i >= 0) return EpisodeSpot(seasons, s, list, i)
            }
            return null
        }

        /** Episodios de una temporada (cacheado 30 min, solo si trae episodios). */
        suspend fun episodes(seriesPostId: String, season: Int): SeasonEpisodes {
            // For example, series "45" and season 2 give "45#2".
            val key = "$seriesPostId#$season"
            synchronized(episodesCache) {
                episodesCache[key]?.let { (e, t) ->
                    if (System.currentTimeMillis() - t < CACHE_MS) return e
                }
            }
            val fresh = fetchEpisodes(seriesPostId, season)
            // Empty results are not cached, so a transient empty response is retried next time.
            if (fresh.episodes.isNotEmpty()) synchronized(episodesCache) { episodesCache[key] = fresh to System.currentTimeMillis() }
            return fresh
        }

        /**
         * Only page 1 with up to 200 posts is read, so episodes beyond that are not returned.
         */
        private suspend fun fetchEpisodes(seriesPostId: String, season: Int): SeasonEpisodes =
            withContext(Dispatchers.IO) {
                val data = JSONObject(
                    get("$API/single/episodes/list?_id=$seriesPostId&season=$season&page=1&postsPerPage=200"),
                ).optJSONObject("data")
                // Season entries that do not parse as integers are dropped.
                val seasons = data?.optJSONArray("seasons")
                    ?.let { arr -> (0 until arr.length()).mapNotNull { x -> arr.optString(x).toIntOrNull() } }
                    .orEmpty()
                val posts = data?.optJSONArray("posts")
                val eps = (0 until (posts?.length() ?: 0)).mapNotNull { i ->
                    val it = posts?.optJSONObject(i) ?: return@mapNotNull null
                    val id = it.optString("_id").ifEmpty { return@mapNotNull null }
                    val runtime = it.optInt("runtime")
                    EpisodeRef(
                        id = id,
                        name = it.optString("title"),
                        number = it.optInt("episode_number").let { n -> if (n > 0) n else i + 1 },
                        duration = if (runtime > 0) "${runtime / 60}:${(runtime % 60).toString().padStart(2, '0')}:00" else "",
                        still = it.optString("still_path").takeIf { p -> p.startsWith("/") }
                            ?.let { p -> "https://image.tmdb.org/t/p/w300$p" }.orEmpty(),
                    )
                }
                SeasonEpisodes(seasons, eps)
            }
    }
}
