package com.privonia.domain.model

import java.text.Normalizer

/**
 * Búsqueda tolerante a acentos, mayúsculas y signos:
 *
 *   - Plegamos ambos lados (minúsculas + NFD + quitar combinantes) y
 *     comparamos, así "atletico" encuentra "Atlético".
 *   - Si el query no trae marcas, [variants] genera variantes con UNA
 *     marca diacrítica añadida (á, é, í, ó, ú, ñ).
 *   - Ranking a nivel de PALABRAS, no solo por subcadena exacta: todas
 *     las palabras de la consulta tienen que estar contenidas en el
 *     nombre plegado.
 */
object SearchText {

    /** NFD + minúsculas + sin combinantes. */
    fun fold(s: String): String {
        val lower = s.lowercase()
        val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
        val sb = StringBuilder(nfd.length)
        for (c in nfd) {
            // NFD splits "é" into "e" plus a combining acute; dropping non-spacing marks leaves
            // "e", so "Atlético" folds to "atletico".
            if (Character.getType(c) != Character.NON_SPACING_MARK.toInt()) sb.append(c)
        }
        return sb.toString()
    }

    /** [fold] sin signos/espacios: para comparar "espn +2" ~ "ESPN+2". */
    fun compact(s: String): String = fold(s).filter { it.isLetterOrDigit() }

    /** Palabras alfanuméricas del texto plegado. */
    private fun words(folded: String): List<String> {
        val out = mutableListOf<String>()
        var start = -1
        for (i in folded.indices) {
            if (folded[i].isLetterOrDigit()) {
                if (start < 0) start = i
            } else if (start >= 0) {
                out += folded.substring(start, i)
                start = -1
            }
        }
        if (start >= 0) out += folded.substring(start)
        return out
    }

    /**
     * Qué tan bien matchea [name] con [query] (menor = mejor):
     *   0 → la consulta compacta (sin espacios) está contenida.
     *   1 → TODAS las palabras de la consulta están contenidas.
     *   2 → ninguna de las anteriores (o consulta vacía).
     */
    fun rank(name: String, query: String): Int = Query(query).rank(name)

    /**
     * Búsqueda pre-parseada para filtrar listas enteras sin repetir el
     * trabajo por nombre: el query se normaliza UNA vez.
     */
    class Query(query: String) {
        private val compactQuery = SearchText.compact(query)
        private val queryWords = SearchText.words(SearchText.fold(query))
        private val trimmedFolded = SearchText.fold(query.trim())

        /** 0/1/2 según [SearchText.rank]. */
        fun rank(name: String): Int {
            // A query with no letters or digits, such as "+++", ranks 2 for every name.
            if (compactQuery.isEmpty()) return 2
            val f = fold(name)
            // Both sides lose spaces and signs here, so "espn +2" ranks 0 against "ESPN+2".
            if (f.filter { it.isLetterOrDigit() }.contains(compactQuery)) return 0
            if (queryWords.isEmpty()) return 2
            // Each word only needs to be a substring, in any order: "real mad" ranks 1 for "Madrid
            // Real".
            return if (queryWords.all { f.contains(it) }) 1 else 2
        }

        /** Pre-filtro barato: subcadena del query plegado. */
        fun matches(text: String): Boolean = fold(text).contains(trimmedFolded)
    }

    /** Contención de subcadena tolerante (sin exigir palabra completa). */
    fun matches(text: String, query: String): Boolean =
        fold(text).contains(fold(query.trim()))

    private val ACCENTED = mapOf(
        'a' to 'á', 'e' to 'é', 'i' to 'í', 'o' to 'ó', 'u' to 'ú', 'n' to 'ñ',
    )

    /**
     * Variantes de [query]: el query recortado y luego una por posición
     * (desde el final) con UNA marca diacrítica añadida, hasta [max].
     * Si el query ya trae marcas escritas, solo él; vacío si está en blanco.
     */
    fun variants(query: String, max: Int = 8): List<String> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Folding changed the query, so it already carries marks and gets no variants.
        if (fold(q) != q.lowercase()) return listOf(q)

        // Insertion order is kept and duplicates are dropped; the trimmed query always comes first
        // and counts toward max.
        val out = linkedSetOf(q)
        var i = q.length - 1
        // Walks from the last character, so "pena" gives pena, pená, peña, péna.
        while (i >= 0 && out.size < max) {
            // Lookup is on the lowercase letter, and the inserted letter is always lowercase.
            val acc = ACCENTED[q[i].lowercaseChar()]
            if (acc != null) out += q.substring(0, i) + acc + q.substring(i + 1)
            i--
        }
        return out.toList()
    }
}
