package com.privonia.data.repository

import com.privonia.data.seed.VodItem
import com.privonia.domain.model.StreamInfo
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

object ModoCineSource {
    private const val SITE = "https://modocine.com/"
    private const val PLAYER = "https://unlimplay.com/"
    private val http = OkHttpClient.Builder().callTimeout(4, TimeUnit.SECONDS).build()
    /**
     * Each match ends at a quote, backslash, whitespace or angle bracket, so a URL embedded in
     * HTML or JSON stops at its delimiter; "&amp;" is unescaped later.
     */
    private val playlist = Regex("https://unlimplay\\.com/cps\\.php\\?[^\"\\\\\\s<>]+")
    private val suffixYear = Regex("\\s*\\((\\d{4})\\)\\s*$")
    private val marks = Regex("\\p{M}+")
    private val punctuation = Regex("[^\\p{L}\\p{N}]+")

    suspend fun resolve(item: VodItem, contentId: String, episode: Pair<Int, Int>?): StreamInfo? =
        withContext(Dispatchers.IO) {
            // A contentType of "0" is also treated as a series.
            val series = item.programType.equals("teleplay", true) || item.contentType in setOf("teleplay", "0")
            if (series && episode == null) return@withContext null
            val slug = try {
                val id = findId(item, if (series) "tv" else "movie") ?: return@withContext null
                if (series && episode != null) "tv/$id/${episode.first}/${episode.second}" else "movie/$id"
            } catch (_: IOException) {
                return@withContext null
            } catch (_: JSONException) {
                return@withContext null
            }
            val body = try {
                get("${PLAYER}f/$slug?autoplay=1", SITE)
            } catch (_: IOException) {
                return@withContext null
            } ?: return@withContext null
            // Keep the first candidate playlist that actually answers with an HLS manifest.
            val url = playlist.findAll(body).map { it.value.replace("&amp;", "&") }.distinct().take(4)
                .firstOrNull {
                    try {
                        // peekBody reads the first 32 bytes without consuming the body, enough to
                        // check for the "#EXTM3U" header.
                        http.newCall(request(it, PLAYER)).execute().use { response -> response.isSuccessful && response.peekBody(32).string().startsWith("#EXTM3U") }
                    } catch (_: IOException) {
                        false
                    }
                } ?: return@withContext null
            StreamInfo(contentId, StreamEndpoints.url("modocine", url), mapOf(
                "User-Agent" to "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36",
                "Referer" to PLAYER,
            ), episodeNumber = episode?.second ?: 0)
        }

    private fun findId(item: VodItem, type: String): Int? {
        val query = item.name.replace(suffixYear, "").trim()
        if (query.length < 2) return null
        // The year comes from the first four digits of item.year, else from a trailing "(YYYY)" in
        // the name.
        val year = item.year.take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }
            ?: suffixYear.find(item.name)?.groupValues?.get(1)
        // For example "…/w500/abc.jpg?v=2" gives "abc.jpg", compared against "/abc.jpg".
        val poster = item.posterUrl?.substringBefore('?')?.substringAfterLast('/')
        val url = "${SITE}ajax".toHttpUrl().newBuilder().addQueryParameter("action", "tmdb_live_search").addQueryParameter("query", query).build().toString()
        val data = JSONObject(get(url, SITE) ?: return null).optJSONArray("data") ?: return null
        val candidates = (0 until data.length()).mapNotNull(data::optJSONObject).filter { it.optString("media_type") == type }
        // A poster match wins; otherwise both year and normalized title must match, and without a
        // year nothing is returned.
        val matches = candidates.filter { !poster.isNullOrEmpty() && it.optString("poster_path") == "/$poster" }.ifEmpty {
            if (year == null) return null
            candidates.filter { candidate ->
                val candidateYear = candidate.optString(if (type == "tv") "first_air_date" else "release_date").take(4)
                val title = candidate.optString(if (type == "tv") "name" else "title")
                candidateYear == year && title.normalize() == query.normalize()
            }
        }
        // Several distinct ids count as no match; a missing id reads as 0 and is rejected.
        return matches.map { it.optInt("id") }.distinct().singleOrNull()?.takeIf { it > 0 }
    }

    /**
     * For example "Amélie: Part II" becomes "amelie part ii".
     */
    private fun String.normalize(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD).replace(marks, "").lowercase(Locale.ROOT)
            .replace(punctuation, " ").trim()

    private fun request(url: String, referer: String): Request =
        Request.Builder().url(StreamEndpoints.url("modocine", url))
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36")
            .header("Referer", referer).build()

    private fun get(url: String, referer: String): String? =
        http.newCall(request(url, referer)).execute().use { if (it.isSuccessful) it.body?.string() else null }
}
