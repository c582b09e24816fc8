package com.privonia.data.repository

import com.privonia.data.seed.VodItem
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class VodCatalog @Inject constructor(
    private val sessionStore: SessionStore,
) {
    private val options = MutableStateFlow<FilterOptions?>(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Convierte el nombre y el código de un catálogo en una sección de la app.
    // Las pestañas se comprueban de la más específica a la más genérica, y
    // "series" queda como última opción.
    private fun matchSection(name: String, code: String): String? {
        val n = name.lowercase()
        val c = code.lowercase()
        return when {
            // Adultos: nombre/código con "adult", o "18+" en el nombre.
            // Solo son visibles si la opción 18+ está activa.
            n.contains("adult") || c.contains("adult") || n.contains("18+") ->
                "adultos".takeIf { adultEnabled() }
            // An adult match returns here even when the 18+ option is off, so such catalogs yield
            // null instead of falling through to "películas" or "series". Keep this branch first.
            n.contains("pelicula") || n.contains("movie") ||
                n.contains("film") || c.contains("movie") -> "películas"
            n.contains("anime") || c.contains("anime") -> "anime"
            // Kids / infantil.
            n.contains("kid") || n.contains("infantil") ||
                n.contains("child") || c.contains("kid") -> "kids"
            // Tiras de portada (destacados/recomendados/estrenos).
            n.contains("destacad") || n.contains("featured") ||
                c.contains("featured") || n.contains("recomend") ||
                n.contains("estreno") -> "destacados"
            // "series" is checked last, so a catalog named like "anime series" maps to "anime".
            n.contains("serie") || c.contains("serie") ||
                n.contains("drama") -> "series"
            else -> null  // desconocido → se omite
        }
    }

    private suspend fun fetchComboPage(
        columnId: Int, combos: List<Pair<String, String>>, year: String, page: Int,
    ): Pair<List<VodItem>, Long> = coroutineScope {
        val results = combos.map { (t, g) ->
            async {
                val p = fetch { it.listContent(columnId, t, g, year, "recent", page) }
                parseCapped(p.details, p.totalCount)
            }
        }.awaitAll()
        val caps = results.mapNotNull { (_, c) -> c }
        val min = if (caps.isEmpty()) null else caps.min()
        // Items are deduplicated by contentId because combos can overlap. The cap is the smallest
        // reported total, at least 1 and at most page*24. For example, totals 500 and 30 on page 2
        // give 30. With no totals it is 0.
        Pair(
            results.flatMap { (items, _) -> items }.distinctBy { it.contentId },
            min?.let { maxOf(it, 1L).coerceAtMost(page * 24L) } ?: 0L,
        )
    }

    // Años del catálogo, más vacío ("") al final.
    private suspend fun cascadeYears(): List<String> {
        loadOptions()
        // Non-numeric years are dropped. "" goes last, so it is queried after every real year.
        return ((options.value?.years.orEmpty()
            .mapNotNull { it.trim().toIntOrNull() }
            .distinct().sortedDescending()
            .map { it.toString() }) + "")
    }

    // Recorre los años desde startIdx/startPage juntando items hasta tener una
    // página llena o hasta que el año actual aún tenga más resultados.
    private suspend fun fetchCascade(
        columnId: Int, combos: List<Pair<String, String>>, years: List<String>,
        startIdx: Int, startPage: Int,
    ): CascadeResult {
        val acc = ArrayList<VodItem>()
        var idx = startIdx
        var page = startPage
        while (idx < years.size) {
            val (items, total) = fetchComboPage(columnId, combos, years[idx], page)
            acc.addAll(items)
            // A total in 1..page*24 means this page ends the year. For example, page 2 with total
            // 40 is exhausted, while total 0 with items is not.
            val exhausted = items.isEmpty() || total in 1L..(page.toLong() * 24)
            // Returns the current idx and page so a later call can resume this year. Otherwise it
            // moves on to the next year at page 1.
            if (acc.isNotEmpty() && (acc.size >= 24 || !exhausted)) {
                return CascadeResult(acc.distinctBy { it.contentId }, idx, page, total.toInt())
            }
            idx++
            page = 1
        }
        // Returning years.size with total -1 marks every year as consumed.
        return CascadeResult(acc.distinctBy { it.contentId }, years.size, 0, -1)
    }

    // Suma los totales de cada año (sin el año vacío), pidiendo 12 años a la vez.
    internal suspend fun exactYearTotal(columnId: Int): Int = coroutineScope {
        var total = 0
        // The empty year is skipped, and each chunk sends at most 12 requests at once.
        for (chunk in cascadeYears().filter { it.isNotEmpty() }.chunked(12)) {
            total += chunk.map { year ->
                async(Dispatchers.IO) {
                    fetch { it.listContent(columnId, "", "", year, "recent", 1) }.totalCount.toInt()
                }
            }.awaitAll().sum()
        }
        total
    }

}
