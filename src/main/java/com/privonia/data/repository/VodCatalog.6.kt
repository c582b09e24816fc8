package com.privonia.data.repository

import android.util.Log
import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Singleton
class VodCatalog {

    private val sections = MutableStateFlow<List<VodSection>>(emptyList())
    internal val paging = MutableStateFlow<Map<String, PagingState>>(emptyMap())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lamovie = MutableStateFlow<List<VodItem>>(emptyList())

    /** Agrega las secciones extra: sólo títulos no repetidos, al frente de la sección homónima o como sección nueva. */
    private fun mergeFilmapp(s: List<VodSection>, extra: List<VodSection>): List<VodSection> {
        if (extra.isEmpty()) return s
        var out = s
        val index = LaMovieCatalog.index(s.flatMap { it.items })
        for (section in extra) {
            val fresh = section.items.filter { !LaMovieCatalog.isDuplicate(it.name, it.year, index) }
            if (fresh.isNotEmpty()) {
                val idx = out.indexOfFirst { it.title.equals(section.title, ignoreCase = true) }
                out = if (idx >= 0) {
                    // New titles go in front of the existing ones.
                    out.mapIndexed { i, sec -> if (i == idx) sec.copy(items = fresh + sec.items) else sec }
                } else {
                    out + VodSection(section.title, fresh)
                }
            }
        }
        return out
    }

    /** Reparte los items LaMovie no repetidos entre Anime / Kids / Películas / Series. */
    private fun mergeLaMovie(s: List<VodSection>, pg: Map<String, PagingState>?): List<VodSection> {
        val value = lamovie.value
        if (value.isEmpty()) return s
        var out = s
        val index = LaMovieCatalog.index(s.flatMap { it.items })
        val fresh = value.filter { !LaMovieCatalog.isDuplicate(it.name, it.year, index) }
        // Anime items are kept out of every other group, but a Kids item also matches Películas or
        // Series, so it is added to two sections.
        val groups = listOf<Pair<String, (VodItem) -> Boolean>>(
            "Anime" to { LaMovieCatalog.isAnime(it) },
            "Kids" to { !LaMovieCatalog.isAnime(it) && LaMovieCatalog.isKids(it) },
            "Películas" to { !LaMovieCatalog.isAnime(it) && it.contentType != "teleplay" },
            "Series" to { !LaMovieCatalog.isAnime(it) && it.contentType == "teleplay" }
        )
        for ((title, predicate) in groups) {
            var items = fresh.filter(predicate)
            // With no paging map, or no state for this title, items are added without any year
            // gating.
            items = pg?.get(title)?.let { gateByYear(items, it) } ?: items
            if (items.isNotEmpty()) {
                val idx = out.indexOfFirst { it.title.equals(title, ignoreCase = true) }
                out = if (idx >= 0) {
                    out.mapIndexed { i, sec -> if (i == idx) sec.copy(items = items + sec.items) else sec }
                } else {
                    out + VodSection(title, items)
                }
            }
        }
        return out
    }

    /** Igual que mergeLaMovie pero con los items recibidos. */
    private fun mergePocket(s: List<VodSection>, extra: List<VodItem>, pg: Map<String, PagingState>?): List<VodSection> {
        if (extra.isEmpty()) return s
        var out = s
        val index = LaMovieCatalog.index(s.flatMap { it.items })
        val fresh = extra.filter { !LaMovieCatalog.isDuplicate(it.name, it.year, index) }
        val groups = listOf<Pair<String, (VodItem) -> Boolean>>(
            "Anime" to { LaMovieCatalog.isAnime(it) },
            "Kids" to { !LaMovieCatalog.isAnime(it) && LaMovieCatalog.isKids(it) },
            "Películas" to { !LaMovieCatalog.isAnime(it) && it.contentType != "teleplay" },
            "Series" to { !LaMovieCatalog.isAnime(it) && it.contentType == "teleplay" }
        )
        for ((title, predicate) in groups) {
            var items = fresh.filter(predicate)
            items = pg?.get(title)?.let { gateByYear(items, it) } ?: items
            if (items.isNotEmpty()) {
                val idx = out.indexOfFirst { it.title.equals(title, ignoreCase = true) }
                out = if (idx >= 0) {
                    out.mapIndexed { i, sec -> if (i == idx) sec.copy(items = items + sec.items) else sec }
                } else {
                    out + VodSection(title, items)
                }
            }
        }
        return out
    }

    /**
     * Con filtro de género/país/combinación no se agrega nada; con filtro de año sólo ese año;
     * con la cascada en curso, sólo desde el año que se está paginando.
     */
    private fun gateByYear(list: List<VodItem>, st: PagingState): List<VodItem> {
        // Keeps the first four digits: "2019-05-01" gives 2019, while a year with no digits gives
        // null.
        fun yearOf(item: VodItem): Int? = item.year.filter { it.isDigit() }.take(4).toIntOrNull()

        // Any genre, country or combo filter means extra items can't match it, so none are added.
        if (st.tags.isNotEmpty() || st.country.isNotEmpty() || st.combos.isNotEmpty()) {
            return emptyList()
        }
        if (st.year.isNotEmpty()) {
            return list.filter { yearOf(it)?.toString() == st.year }
        }
        if (!st.finished && st.yearIdx >= 0) {
            // getOrNull covers yearIdx past the end of cascadeYears, and a non-numeric year leaves
            // the list ungated.
            val from = st.cascadeYears.getOrNull(st.yearIdx)?.toIntOrNull()
            if (from != null) {
                // Items without a readable year count as 0, so they are dropped while a cascade is
                // running.
                return list.filter { (yearOf(it) ?: 0) >= from }
            }
        }
        return list
    }

    private suspend fun loadPortalHome() {
        data class Col(val id: Int, val key: String, val title: String)

        val root = SlbApi.getColumnContents(0)
        val array = root.optJSONArray("childColumnList")
        if (array == null || array.length() == 0) {
            Log.i("RangerStream", "getColumnContents(0) sin columnas")
            return
        }
        Log.i("RangerStream", "columnas raíz: " + (0 until array.length()).joinToString(", ") { i ->
            val c = array.optJSONObject(i)!!
            "${c.optInt("id")}=${c.optString("name")}/${c.optString("code")}"
        })

        // Keys are lowercased titles; the LinkedHashMap keeps the current section order and
        // appends new keys at the end.
        val byKey = LinkedHashMap(sections.value.associateBy { it.title.lowercase() })
        val pg = paging.value.toMutableMap()
        // Sólo las columnas raíz que corresponden a una sección conocida
        val cols = (0 until array.length()).mapNotNull { i ->
            val obj = array.optJSONObject(i) ?: return@mapNotNull null
            val name = obj.optString("name").trim()
            val key = matchSection(name, obj.optString("code")) ?: return@mapNotNull null
            // Reuses the existing section title so section and paging entries stay under the same
            // key.
            Col(obj.optInt("id"), key, byKey[key]?.title ?: name)
        }

        val loaded: List<Pair<List<VodItem>, PagingState>?> = coroutineScope {
            // awaitAll returns results in the order of cols, which the zip below relies on; a
            // throwing loadColumn cancels the others and aborts the whole refresh.
            cols.map { col -> async { loadColumn(col.id, col.title) } }.awaitAll()
        }

        for ((col, res) in cols.zip(loaded)) {
            // Every matched column gets a first-page state with yearIdx -1 even when loading
            // failed or returned nothing; it is replaced only when items arrived.
            pg[col.title] = PagingState(col.id, 1, -1)
            if (res == null) continue
            val (items, state) = res
            if (items.isNotEmpty()) {
                byKey[col.key] = VodSection(col.title, items)
                pg[col.title] = state
                Log.i(
                    "RangerStream",
                    "sección '${col.title}' (col=${col.id}): ${items.size}/${state.totalSize} títulos, años ${state.cascadeYears.size}"
                )
            }
        }
        sections.value = byKey.values.toList()
        paging.value = pg

        // Las columnas muy grandes siguen cargándose en segundo plano
        cols.zip(loaded).forEach { (col, res) ->
            val state = res?.second ?: return@forEach
            // Only columns with at least 10000 titles keep loading, each in its own coroutine; the
            // SupervisorJob keeps one failure from cancelling the rest.
            if (state.totalSize < 10000) return@forEach
            scope.launch { loadCascade(col.title, state) }
        }
        saveHomeCache()
    }
}
