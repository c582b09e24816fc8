package com.privonia.data.repository

import android.content.Context
import android.util.Log
import com.privonia.data.R
import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import com.privonia.domain.i18n.AppLanguage
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * “Top en [plataforma]”.
 *
 * Consume el JSON del endpoint de tops: por cada plataforma trae su top de
 * películas y series con su imdbId. Se buscan candidatas por título y solo se
 * acepta el ítem cuyo assetData.keyWords == imdbId y que trae audio español.
 */
internal class PlatformTops(
    private val context: Context,
    private val search: suspend (contentType: Int, term: String) -> List<VodItem>,
) {
    private val prefs get() = context.getSharedPreferences("xt_tops", Context.MODE_PRIVATE)

    private fun endpoint(): String =
        context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
            .getString("tops_endpoint", null)
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_ENDPOINT

    // ── Caché ────────────────────────────────────────────────────────────

    /** Filas cacheadas (disco). Traducidas al idioma actual. */
    fun cached(): List<VodSection> = try {
        // Titles are cached with the untranslated "Top en " prefix and translated on each read, so
        // a language change applies without a refetch. Any read or parse error yields an empty
        // list.
        prefs.getString(KEY_ROWS, null)?.let { localized(decode(it)) } ?: emptyList()
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * With no stored timestamp the age counts from 0, so the cache is never fresh before the first
     * refresh.
     */
    fun isFresh(): Boolean =
        System.currentTimeMillis() - prefs.getLong(KEY_TS, 0L) < TTL_MS

    // ── Fetch + mapeo ────────────────────────────────────────────────────

    suspend fun refresh(): List<VodSection> = withContext(Dispatchers.IO) {
        val conn = (URL(endpoint()).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 90_000
        }
        val text = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        val providers = JSONObject(text).optJSONArray("providers") ?: JSONArray()

        // Filas en paralelo, cada una acotada por un semáforo compartido.
        val gate = Semaphore(4)
        // awaitAll keeps provider order. Providers whose row comes back null are dropped.
        val rows = coroutineScope {
            (0 until providers.length())
                .map { async { buildRow(providers.getJSONObject(it), gate) } }
                .awaitAll()
                .filterNotNull()
        }
        // The timestamp is written with the rows, so isFresh counts from this fetch.
        prefs.edit().putString(KEY_ROWS, encode(rows)).putLong(KEY_TS, System.currentTimeMillis()).apply()
        localized(rows)
    }

    /** Traduce el título genérico al idioma actual. */
    private fun localized(list: List<VodSection>): List<VodSection> = list.map { s ->
        if (s.title.startsWith(TITLE_PREFIX)) {
            val provider = s.title.removePrefix(TITLE_PREFIX)
            // An empty translation falls back to the stored title.
            s.copy(title = AppLanguage.str(R.string.data_top_on_platform, provider).ifEmpty { s.title })
        } else s
    }

    private suspend fun buildRow(row: JSONObject, gate: Semaphore): VodSection? {
        val name = row.optString("name")
        val topItems = row.optJSONArray("items") ?: return null
        val found = mutableListOf<VodItem>()
        var i = 0
        // Rows are resolved in batches of 6 until the row is full or the top runs out. The
        // semaphore is shared by every row, so at most 4 matches run at once across all providers.
        while (i < topItems.length() && found.size < ROW_SIZE) {
            // Se resuelven lotes de 6 ítems del top hasta llenar la fila.
            val batch = (i until minOf(i + 6, topItems.length())).map { topItems.getJSONObject(it) }
            i += batch.size
            val matches = coroutineScope {
                batch.map { c ->
                    async { gate.withPermit { match(c) } }
                }.awaitAll()
            }
            for (m in matches) {
                // Two top entries can resolve to the same catalogue item, so duplicates by
                // contentId are skipped. The row keeps top order and stops at ROW_SIZE.
                if (m != null && found.size < ROW_SIZE && found.none { it.contentId == m.contentId }) {
                    found.add(m)
                }
            }
        }
        Log.i("RangerStream", "top $name: ${found.size} en catálogo → ${found.joinToString { it.name }}")
        // A row with fewer than MIN_ROW matches is discarded instead of shown short.
        return if (found.size >= MIN_ROW) VodSection("${TITLE_PREFIX}$name", found) else null
    }

    /**
     * Matching por campo exacto: se busca cada título (ES y original) en la
     * columna de películas o series; de las primeras 8 candidatas se revisan
     * las 4 de temporada más alta y se acepta la que tiene
     * assetData.keyWords == imdbId y audio español.
     */
    private suspend fun match(m: JSONObject): VodItem? {
        val imdb = m.optString("imdbId")
        // Without an imdbId nothing can be confirmed, so the entry is skipped.
        if (imdb.isEmpty()) return null
        val contentType = if (m.optString("type") == "series") {
            SERIES_COLUMN
        } else {
            MOVIES_COLUMN
        }
        // Título ES y original, sin vacíos ni repetidos.
        val titles = listOf(m.optString("title"), m.optString("originalTitle"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        for (title in titles) {
            // A failed search counts as having no candidates, and the next title is tried.
            val basic = runCatching { search(contentType, title) }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            // Takes the first 8 results, then the 4 with the highest season. The sort is stable,
            // so ties keep search order. For example, "X T1", "X T3" and "X" become T3, T1, X.
            val candidates = basic.take(8)
                .sortedByDescending { seasonOf(it.name) }
                .take(4)
            for (c in candidates) {
                // keyWords y audioInfo vienen del detalle del ítem.
                val assetData = runCatching {
                    SlbApi.getItemData(c.contentId, "2").optJSONObject("assetData")
                }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: continue
                if (!assetData.optString("keyWords").equals(imdb, ignoreCase = true)) continue
                if (!hasSpanishAudio(assetData.optString("audioInfo"))) continue // igualdad exacta de idioma, no substring
                // Takes the digits of the first 4 characters, so "2021-05-03" gives "2021". With
                // no digits, the search result's year is kept.
                val year = assetData.optString("releaseTime").take(4).filter { it.isDigit() }
                return c.copy(year = year.ifEmpty { c.year })
            }
        }
        return null
    }

    /** Número de temporada del nombre; "Naruto Shippuden T20" → 20; sin sufijo → 0. */
    private fun seasonOf(name: String): Int =
        Regex("""\bT(\d+)\s*$""").find(name)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    // ── Audio español ────────────────────────────────────────────────────

    private fun hasSpanishAudio(audioInfo: String): Boolean {
        // Each token must equal a code exactly. "spa, eng" matches. "spanish" does not.
        val spa = setOf("spa", "es", "esp", "es-419", "lat")
        return audioInfo.split(",", "|", ";", "/").any { it.trim().lowercase() in spa }
    }

    // ── Serialización caché ──────────────────────────────────────────────

    private fun encode(rows: List<VodSection>): String {
        val arr = JSONArray()
        rows.forEach { s ->
            arr.put(
                JSONObject().put("title", s.title).put(
                    "items",
                    JSONArray().apply {
                        s.items.forEach { v ->
                            put(
                                JSONObject().put("contentId", v.contentId).put("name", v.name)
                                    .put("score", v.score).put("poster", v.posterUrl ?: "")
                                    .put("backdrop", v.backdropUrl ?: "").put("tags", v.tags)
                                    .put("year", v.year).put("type", v.contentType)
                                    .put("desc", v.description),
                            )
                        }
                    },
                ),
            )
        }
        return arr.toString()
    }

    private fun decode(raw: String): List<VodSection> {
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { idx ->
            val s = arr.getJSONObject(idx)
            // Missing "items", "title" or "contentId" throws, and cached() turns that into an
            // empty list.
            val items = s.getJSONArray("items")
            VodSection(
                title = s.getString("title"),
                items = (0 until items.length()).map { i ->
                    items.getJSONObject(i).run {
                        VodItem(
                            contentId = getString("contentId"), name = optString("name"),
                            score = optString("score"), description = optString("desc"),
                            posterUrl = optString("poster").takeIf { it.isNotEmpty() },
                            backdropUrl = optString("backdrop").takeIf { it.isNotEmpty() },
                            tags = optString("tags"), year = optString("year"),
                            contentType = optString("type"),
                        )
                    }
                },
            )
        }
    }

    private companion object {
        const val DEFAULT_ENDPOINT = "https://tops-api.example/tops?region=PE"
        const val KEY_ROWS = "rows"
        const val KEY_TS = "ts"
        const val TITLE_PREFIX = "Top en "
        const val MOVIES_COLUMN = 76177
        const val SERIES_COLUMN = 76178
        /**
         * 12 hours, which is 43,200,000 ms.
         */
        const val TTL_MS = 12 * 3_600_000L
        const val MIN_ROW = 5 // una fila con menos items se descarta
        const val ROW_SIZE = 15 // máximo de items por fila
    }
}
