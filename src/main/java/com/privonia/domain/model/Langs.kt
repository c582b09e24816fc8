package com.privonia.domain.model

/** Normalización de idiomas de pista de audio. Las etiquetas pueden venir en
 *  cualquier estilo ("ES", "español", "Spanish", "Português Brasil",
 *  "CASTELLANO"…); las conocidas se llevan a un código canónico de 3 letras
 *  (spa/eng/jpn/por/fre/ger/ita/chi/kor/rus) para poder emparejar la pista
 *  aunque cada título la nombre distinto. Pura (sin Android) → testeable. */
object Langs {

    // vocabulario controlado -> canónico. Las claves van todas ya en su forma
    // "ascii-plana" (sin acentos) pues norm() plana los acentos antes de buscar.
    private val SYNONYMS: Map<String, String> = mapOf(
        "spa" to "spa", "es" to "spa", "esp" to "spa", "espanol" to "spa",
        "spanish" to "spa", "castellano" to "spa", "espagnol" to "spa",
        "por" to "por", "pt" to "por", "porl" to "por", "portugues" to "por",
        "portuguese" to "por", "brasil" to "por", "brazil" to "por", "br" to "por",
        "eng" to "eng", "en" to "eng", "english" to "eng", "ingles" to "eng",
        "anglais" to "eng", "ingl" to "eng",
        "jpn" to "jpn", "ja" to "jpn", "jp" to "jpn", "japanese" to "jpn",
        "japones" to "jpn", "japonesa" to "jpn",
        "fre" to "fre", "fra" to "fre", "fr" to "fre", "french" to "fre",
        "frances" to "fre", "francais" to "fre",
        "ger" to "ger", "deu" to "ger", "de" to "ger", "german" to "ger",
        "aleman" to "ger", "deutsch" to "ger",
        "ita" to "ita", "it" to "ita", "italian" to "ita", "italiano" to "ita",
        "kor" to "kor", "ko" to "kor", "korean" to "kor", "coreano" to "kor",
        "chi" to "chi", "zho" to "chi", "zh" to "chi", "chinese" to "chi",
        "chino" to "chi", "mandarin" to "chi",
        "rus" to "rus", "ru" to "rus", "russian" to "rus", "ruso" to "rus",
        // Sin idioma: indeterminado (no busca pista).
        "und" to "", "unknown" to "", "undefined" to "", "mul" to "",
    )

    /** Minúsculas, sin acentos (á→a, ñ→n…), y todo lo no alfabético → espacio. */
    private fun norm(s: String): String = buildString {
        // Lowercasing first lets uppercase accents fold too. Other accents (â, ã, ê…) become
        // spaces and split the word.
        for (ch in s.lowercase()) {
            when (ch) {
                'á', 'à', 'ä' -> append('a')
                'é', 'è', 'ë' -> append('e')
                'í', 'ì', 'ï' -> append('i')
                'ó', 'ò', 'ö' -> append('o')
                'ú', 'ù', 'ü' -> append('u')
                'ñ' -> append('n')
                'ç' -> append('c')
                in 'a'..'z' -> append(ch)
                else -> append(' ')
            }
        }
    }.trim()

    /** Código canónico de 3 letras para una etiqueta de idioma libre, "" si es
     *  indeterminado, o la primera palabra normalizada si no se reconoce.
     *  "ES"→"spa", "español"→"spa", "Português Brasil"→"por",
     *  "CASTELLANO"→"spa", "ENGLISH"→"eng". */
    fun code(tag: String): String {
        val n = norm(tag)
        // An empty or all-punctuation tag is undetermined, so it never matches anything.
        if (n.isEmpty()) return ""
        // Repeated spaces leave empty tokens. They find no synonym, and the first token is never
        // empty after trim.
        val tokens = n.split(" ")
        // 1) token exacto del vocabulario controlado (y/o el código ya canónico)
        // Las palabras de 3+ letras van antes, pues "en"/"de" también son preposiciones.
        for (t in tokens) if (t.length > 2) SYNONYMS[t]?.let { return it }
        for (t in tokens) SYNONYMS[t]?.let { return it }
        // 2) alguna palabra contiene un sinónimo de 4+ letras (captura
        //    palabras con sufijos o pegadas, p.ej. "japonesas")
        for ((syn, c) in SYNONYMS) {
            // mapOf keeps insertion order, so when several long synonyms occur, the earliest
            // listed one wins.
            if (syn.length >= 4 && n.contains(syn)) return c
        }
        // 3) desconocido: usa la primera palabra (permite emparejar por nombre
        //    literal: "Commentary", "Cantonese", "Latino"…).
        return tokens.first()
    }

    /** ¿La etiqueta `tag` corresponde al idioma pedido `want`? */
    fun matches(tag: String, want: String): Boolean {
        // Unknown labels still match by their literal first word, so "Commentary" matches
        // "commentary".
        val a = code(tag); val b = code(want)
        // Two undetermined tags do not count as a match.
        return a.isNotEmpty() && a == b
    }

    /** Separa etiquetas crudas que a veces vienen como un JSON/array
     *  ("[{\"code\":\"ES\",\"name\":\"Spanish\"}]") o como lista plana.
     *  Extrae el contenido de los campos de idioma si hay JSON; si no, quita
     *  los corchetes/comillas residuales y parte por coma/;/|//. */
    fun split(raw: String?): List<String> {
        // The result is empty for null, empty or blank input.
        if (raw.isNullOrBlank()) return emptyList()
        val jsonTags = Regex(
            """"(?:language|lang|languageCode|audioLanguage|name|code)"\s*:\s*"([^"]*)"""",
        ).findAll(raw).map { it.groupValues[1] }.toList()
        // There is one entry per matched field, not per object. The doc example yields ["ES",
        // "Spanish"].
        if (jsonTags.isNotEmpty()) return jsonTags.map(String::trim).filter(String::isNotEmpty)
        // '/' also splits, so "Español/Inglés" gives two tags.
        return raw.replace(Regex("[\\[\\]\"{}]"), "")
            .split(',', ';', '|', '/')
            .map(String::trim)
            .filter(String::isNotEmpty)
    }

    /** Índice (en `tags`) de la primera pista que corresponde al idioma `want`,
     * o -1 si ninguna. */
    fun pick(tags: List<String>, want: String): Int = tags.indexOfFirst { matches(it, want) }
}
