package com.privonia.data.repository

import android.util.Log
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Singleton
class VodCatalog {

    private companion object {
        const val TAG = "RangerStream"
    }

    private val sections = MutableStateFlow<List<VodSection>>(emptyList())
    private val paging = MutableStateFlow<Map<String, PagingState>>(emptyMap())
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sweptByCol = ConcurrentHashMap<Int, List<VodItem>>()

    // Año vacío = TODOS los años: un ciclo paginado va subiendo de año hasta
    // agotar el catálogo.
    private suspend fun startCascade(
        columnId: Int,
        combos: List<Pair<String, String>>,
        tags: String,
        country: String,
    ): Pair<List<VodItem>, PagingState> = coroutineScope {
        // El total corre en paralelo, así el menú entrega ítems al tiro.
        val totalJob = async(Dispatchers.IO) { countComboTotal(combos, columnId) }
        var yrs = cascadeYears()
        val first = fetchComboPage(columnId, combos, yrs.first(), 1)
        // Si ni el año más nuevo ni el siguiente tienen ítems (y hay más años),
        // se recorre sin filtro de año.
        val needsSkip = first.first.isEmpty() && yrs.size > 2 &&
            fetchComboPage(columnId, combos, yrs[1], 1).first.isEmpty()
        // With no year filter the cascade is a single pass, so it counts as exhausted once yearIdx
        // reaches 1.
        if (needsSkip) yrs = listOf("")
        val r = fetchCascade(columnId, combos, yrs, 0, 1)
        val fullTotal = totalJob.await().toInt()
        val st = PagingState(
            columnId = columnId, page = r.pageNum, totalSize = fullTotal,
            exhausted = r.yearIdx >= yrs.size,
            tags = tags, country = country,
            combos = if (combos == listOf("" to "")) emptyList() else combos,
            yearIdx = r.yearIdx, yearsHint = yrs,
            yearTotal = if (combos.size > 1) -1 else r.yearTotal
        )
        r.items to st
    }

    // Producto cartesiano etiqueta × país; una lista vacía cuenta como "sin filtro".
    private fun combosOf(tagList: List<String>, countryList: List<String>): List<Pair<String, String>> {
        val tagsOrAll = tagList.ifEmpty { listOf("") }
        val countriesOrAll = countryList.ifEmpty { listOf("") }
        // Example: tags [a, b] and no countries give (a, ""), (b, "").
        return tagsOrAll.flatMap { t -> countriesOrAll.map { c -> t to c } }
    }

    suspend fun reloadSection(title: String) {
        val state = paging.value[title] ?: return
        // A columnId of 0 is never reloaded.
        if (state.columnId == 0) return
        loadFiltered(title, state.tags, state.year, state.country)
        // This runs in the catalog scope and is not awaited. Under the SupervisorJob a failure
        // there does not cancel other launches.
        scope.launch { refreshTotal(state) }
    }

    suspend fun loadFiltered(title: String, tags: String, year: String, country: String) {
        val cur = paging.value[title] ?: return
        val tagsList = tags.split(",").filter { it.isNotBlank() }
        val countries = country.split(",").filter { it.isNotBlank() }
        val combos = combosOf(tagsList, countries)
        val columnId = cur.columnId

        // mantiene totalSize anterior si el filtro no cambió
        val keepTotal = tags == cur.tags && year == cur.year && country == cur.country
        paging.value = paging.value + (title to PagingState(
            columnId = columnId, totalSize = if (keepTotal) cur.totalSize else -1,
            loading = true, tags = tags, year = year, country = country, combos = combos
        ))

        try {
            if (year.isEmpty()) {
                val (items, st) = startCascade(columnId, combos, tags, country)
                sections.value = sections.value.map { sec ->
                    if (sec.title == title) sec.copy(items = items) else sec
                }
                paging.value = paging.value + (title to st)
                mergeNewest(columnId, sweptByCol[columnId] ?: emptyList())
            } else {
                // --- Año fijo: una página por combo vía filtros del servidor.
                val r = fetchComboPage(cur.columnId, combos, year, 1)
                val newItems = r.first
                val total = r.second
                sections.value = sections.value.map { sec ->
                    if (sec.title == title) sec.copy(items = newItems) else sec
                }
                mergeNewest(columnId, sweptByCol[columnId] ?: emptyList())
                val st = PagingState(
                    columnId = cur.columnId, page = 1,
                    totalSize = if (combos.size > 1) -1 else total.toInt(),
                    exhausted = newItems.isEmpty() || total in 1..newItems.size.toLong(),
                    tags = tags, year = year, country = country, combos = combos
                )
                paging.value = paging.value + (title to st)
            }
        } catch (e: Exception) {
            // loading=false al fallar: si no, la sección queda cargando sin fin.
            Log.i(TAG, "loadFiltered('$title') falló: $e")
            // This restores the previous state, including its filters, so the requested tags, year
            // and country are discarded.
            paging.value = paging.value + (title to cur.copy(loading = false))
        }
    }

}
