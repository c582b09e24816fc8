package com.privonia.data.repository

import com.privonia.domain.model.Langs
import com.privonia.domain.model.SubtitleTrack
import java.io.File
import org.json.JSONObject

/**
 * Subtítulos externos SÓLO para los idiomas que la fuente no trae.
 * Sólo películas y series (id IMDb).
 *
 *  - [find]: idiomas faltantes que el servidor tiene disponibles.
 *  - [synced]: descarga las pistas y las re-cronometra contra una pista de
 *    referencia (cacheada en local, con SubSync).
 */
object ExternalSubs {

    private val BASE get() = StreamEndpoints.url("subs", "https://api.streaming.example")
    val WANTED = listOf("ru", "en", "es")

    /** Pistas para los idiomas de [WANTED] que faltan en [existing] (comparados
     *  por código canónico) y que el servidor marca como disponibles. */
    fun find(imdbId: String, season: Int, episode: Int, existing: List<SubtitleTrack>): List<SubtitleTrack> {
        if (!imdbId.startsWith("tt")) return emptyList()
        // Tracks without a language are ignored, and both sides go through Langs.code before
        // comparing.
        val have = existing.mapNotNull { it.language?.let(Langs::code) }.toSet()
        val missing = WANTED.filter { Langs.code(it) !in have }
        if (missing.isEmpty()) return emptyList()
        // Consulta de disponibilidad: JSON idioma → booleano.
        val query = "imdb=${enc(imdbId)}&season=$season&episode=$episode"
        val availability = runCatching { get("$BASE/subs/available?$query&langs=${missing.joinToString(",")}") }
            .getOrNull() ?: return emptyList()
        val o = runCatching { JSONObject(availability) }.getOrNull() ?: return emptyList()
        // Languages absent from the reply, or not true, count as unavailable.
        return missing.filter { o.optBoolean(it) }.map { lang ->
            SubtitleTrack(
                url = "$BASE/subs/file?$query&lang=$lang",
                mime = "application/x-subrip",
                language = lang,
            )
        }
    }

    /** Re-cronometra [tracks] contra la pista de referencia (la más densa de
     *  [catalog]) con SubSync y vuelca el resultado a cacheDir. Si no hay
     *  referencia se devuelve [tracks] sin tocar; una pista que no se puede
     *  alinear queda como estaba. */
    fun synced(tracks: List<SubtitleTrack>, catalog: List<SubtitleTrack>, cacheDir: File): List<SubtitleTrack> {
        if (tracks.isEmpty() || catalog.isEmpty()) return tracks
        // Referencia: la pista MÁS DENSA del catálogo, no la primera.
        val base = catalog.mapNotNull { runCatching { get(it.url) }.getOrNull() }
            .maxByOrNull { SubSync.parse(it).size } ?: return tracks
        val dir = File(cacheDir, "subsync").apply { mkdirs() }
        return tracks.map { t ->
            runCatching {
                val target = get(t.url)
                val synced = SubSync.alignedSrt(base, target) ?: return@runCatching t
                // Hashing both URLs gives one cache file per track and reference. toUInt avoids a
                // leading minus in the name, and the same pair overwrites the same file.
                val name = (t.url + catalog.first().url).hashCode().toUInt().toString()
                val f = File(dir, "$name.srt")
                f.writeText(synced)
                t.copy(url = f.toURI().toString())
            }.getOrElse { t }
        }
    }

    /** Nº de temporada al final del primer nombre que lo lleve: "… S2" → 2.
     *  1 si ningún nombre tiene marcador. */
    fun seasonOf(vararg names: String): Int {
        // The marker must end the name and has one or two digits: "Serie Temporada 3" gives 3,
        // while "S123" does not match.
        val re = Regex("""(?:\bS|\bT|Temporada\s*|Season\s*)(\d{1,2})\s*$""", RegexOption.IGNORE_CASE)
        for (n in names) re.find(n.trim())?.let { return it.groupValues[1].toInt() }
        return 1
    }

    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    private fun get(url: String): String {
        val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        try {
            conn.connectTimeout = 20000
            conn.readTimeout = 70000
            // Any status other than 200 throws, and callers turn that into a fallback through
            // runCatching.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }
}
