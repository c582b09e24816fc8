package com.privonia.data.repository

import android.content.Context
import com.privonia.data.R
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import com.privonia.domain.model.SearchText
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Catálogo de La Movie: secciones leídas de la copia en caché (lamovie_seed.json)
 * o, en su defecto, del seed empaquetado. contentId = "lamovie~<postId>".
 */
class LaMovieCatalog(private val context: Context) {

    // Parseo tolerante: campos desconocidos se ignoran, JSON laxo y valores inválidos toman su valor por defecto.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    @Volatile private var loaded: List<VodSection> = emptyList()

    /** Secciones de La Movie, cargadas una sola vez. Primero la copia en caché
     *  (lamovie_seed.json) y, si falta, es anterior a la última actualización de la app
     *  o no se puede leer, el seed empaquetado. */
    fun sections(): List<VodSection> {
        // Double-checked load over the volatile field. An empty result is never cached, so an
        // empty or unreadable catalog is parsed again on every call.
        if (loaded.isEmpty()) synchronized(this) {
            if (loaded.isEmpty()) loaded = parse()
        }
        return loaded
    }

    /** Descarta lo cargado y vuelve a leer el catálogo. */
    fun reload() { synchronized(this) { loaded = emptyList() }; sections() }

    private fun parse(): List<VodSection> {
        val cacheFile = File(context.filesDir, "lamovie_seed.json")
        // If package info can't be read, this is 0, and any existing cache file then counts as
        // fresh.
        val appUpdated = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)
        // La caché vale solo si no es anterior a la última instalación/actualización de la app.
        if (cacheFile.exists() && cacheFile.lastModified() >= appUpdated) {
            // The return inside runCatching leaves parse on success. A decode failure falls
            // through to the bundled seed instead.
            runCatching { return decode(cacheFile.readText()) }
        }
        return runCatching {
            decode(context.resources.openRawResource(R.raw.lamovie_seed).bufferedReader().use { it.readText() })
        }.getOrElse { emptyList() }
    }

    /**
     * This throws on malformed JSON, and both callers in parse catch it.
     */
    private fun decode(s: String) = json.decodeFromString(ListSerializer(VodSection.serializer()), s)

    /** Todos los títulos de todas las secciones. */
    fun allItems(): List<VodItem> = sections().flatMap { it.items }

    /** Resuelve un contentId de La Movie a su VodItem del catálogo.
     *  null si no es de La Movie o no hay match. */
    fun item(contentId: String): VodItem? =
        if (!isLaMoviePlayCode(contentId)) null else allItems().firstOrNull { it.contentId == contentId }

    companion object {
        const val PLAY_PREFIX = "lamovie~"

        fun isLaMoviePlayCode(contentId: String): Boolean = contentId.startsWith(PLAY_PREFIX)

        /** contentId sin el prefijo [PLAY_PREFIX]. */
        fun postIdOf(contentId: String): String = contentId.removePrefix(PLAY_PREFIX)

        /** Clave canónica del TÍTULO (sin año) para cruzar catálogos: texto normalizado
         *  por SearchText.fold, sin lo que va entre paréntesis, solo letras y dígitos
         *  separados por un espacio, sin artículo inicial. */
        fun titlePart(name: String): String {
            val folded = SearchText.fold(name)
            val sb = StringBuilder(folded.length)
            var i = 0
            while (i < folded.length) {
                val c = folded[i]
                when {
                    c.isLetterOrDigit() -> sb.append(c)
                    // Skips up to the closing ')' and the i++ below skips the ')' itself. An
                    // unclosed '(' drops the rest of the name. For example, "dune (2021) part two"
                    // becomes "dune part two".
                    c == '(' -> { while (i < folded.length && folded[i] != ')') i++ } // paréntesis entero fuera
                    else -> if (sb.isNotEmpty() && sb[sb.length - 1] != ' ') sb.append(' ')
                }
                i++
            }
            var s = sb.toString().trim()
            // An article is only stripped when a space and more text follow, so a bare "la" stays.
            // Only the first matching article is removed.
            for (a in ARTICLES) if (s.startsWith(a) && s.length > a.length && s[a.length] == ' ') {
                s = s.substring(a.length + 1); break
            }
            return s
        }

        /**
         * Tags come comma-separated. Entries are trimmed and blanks are dropped.
         */
        private fun tagSet(it: VodItem): Set<String> =
            it.tags.split(",").map { s -> s.trim() }.filter { s -> s.isNotEmpty() }.toSet()

        /** Títulos que delatan un anime aunque el ítem no traiga la etiqueta "Anime". */
        private val ANIME_TITLE = Regex(
            "(?i)\\b(anime|naruto|one piece|dragon ball|shingeki|attack on titan|kimetsu|demon slayer|" +
            "jujutsu kaisen|bleach|sailor moon|gundam|evangelion|pokemon|digimon|one punch|" +
            "my hero academia|boku no|fairy tail|sword art|death note|fullmetal|hunter x|" +
            "slam dunk|saint seiya|tsubasa|ranma|inuyasha|yu-?gi-?oh|haikyuu|chainsaw man|" +
            "spy x family|frieren|solo leveling|baki|jojo|city hunter|kimi to boku|" +
            "naruto|suzume|weathering with you|your name|akira|ghost in the shell|princess mononoke|" +
            "howl|spirited away|totoro|kiki|ponyo|arrietty|castle in the sky)\\b"
        )

        /** Géneros ADULTOS: un ítem que los tenga
         *  jamás entra a Infantil aunque traiga "Kids"/"Familia". */
        private val ADULT_TAGS = setOf(
            "Terror", "Crimen", "Bélica", "Suspense", "Guerra", "War &amp; Politics", "Misterio", "Drama"
        )

        fun isAnime(it: VodItem): Boolean =
            "Anime" in tagSet(it) || ANIME_TITLE.containsMatchIn(it.name)

        fun isKids(it: VodItem): Boolean {
            val t = tagSet(it)
            // Adult genres are checked first, so they override "Kids", "Familia" or "Animación".
            if (t.any { tag -> tag in ADULT_TAGS }) return false  // si tiene al menos un género adulto no es apto para la  infantil
            return "Kids" in t || "Familia" in t || "Animación" in t
        }

        /** Artículos iniciales que NO cuentan para cruzar ("El tokio blues" == "Tokio blues"). */
        private val ARTICLES = listOf("the", "el", "la", "los", "las", "un", "una", "lo")

        /** Años "equivalentes" (tolerancia ±1); si falta alguno de los dos, coinciden. */
        fun yearsMatch(a: String, b: String): Boolean {
            // Takes the first four digits of the string, so "2019-2020" gives 2019, which matches
            // 2018 to 2020. A value with no digits is null and matches anything.
            val x = a.filter { it.isDigit() }.take(4).toIntOrNull()
            val y = b.filter { it.isDigit() }.take(4).toIntOrNull()
            return x == null || y == null || kotlin.math.abs(x - y) <= 1
        }

        /** Sufijo de TEMPORADA al final de la clave (" t2", " temporada 3", " season 10"). */
        private val SEASON_SUFFIX = Regex("""\s(t|temporada|season)\s?\d{1,2}$""")

        /** Duplicado si la clave de título (titlePart) está en el índice con algún
         *  año equivalente (±1). */
        fun isDuplicate(name: String, year: String, primaryIndex: Map<String, List<String>>): Boolean {
            // A title key missing from the index is never a duplicate.
            val years = primaryIndex[titlePart(name)] ?: return false
            return years.any { yearsMatch(it, year) }
        }

        fun index(items: List<VodItem>): Map<String, List<String>> =
            HashMap<String, MutableList<String>>().apply {
                for (it in items) {
                    val key = titlePart(it.name)
                    getOrPut(key) { mutableListOf() }.add(it.year)
                    // Cruce también por el título base sin sufijo de temporada;
                    // año vacío ("") = casa con cualquier año.
                    val base = SEASON_SUFFIX.replace(key, "")
                    // The "" year parses to null in yearsMatch, so the base title matches any
                    // year. For example, key "naruto t2" also adds "naruto" with an empty year.
                    if (base != key && base.isNotEmpty()) getOrPut(base) { mutableListOf() }.add("")
                }
            }
    }
}
