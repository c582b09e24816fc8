package com.privonia.data.repository

import android.util.Log
import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import java.util.concurrent.atomic.AtomicInteger

@Singleton
class VodCatalog @Inject constructor() {
    private val sections = MutableStateFlow<List<VodSection>>(emptyList())

    private val activeSearches = AtomicInteger(0)

    @Volatile
    private var lastSearchEnd = 0L

    private val paging = MutableStateFlow<Map<String, PagingState>>(emptyMap())

    /** Resuelve suscripciones + likes de los ítems de la sección que llegan
     *  como 0/0 y conserva en el estado los ítems enriquecidos. */
    suspend fun enrichCounts(title: String) {
        val sec = sections.value.firstOrNull { it.title == title } ?: return
        // Only items with both counts at zero are looked up.
        val pending = sec.items.filter { it.subscribeNum == 0 && it.loveCount == 0 }
        if (pending.isEmpty()) return
        val results = coroutineScope {
            pending.map { item ->
                async(Dispatchers.IO) {
                    try {
                        val card = itemCard(item)
                        val d = SlbApi.queryDetailInfo(card)
                        if (d == null) {
                            null
                        } else {
                            item.contentId to (
                                (d.optJSONObject("item")?.optInt("subscribeNum", 0) ?: 0) to
                                    (d.optJSONObject("item")?.optInt("loveCount", 0) ?: 0)
                            )
                        }
                    } catch (_: Exception) {
                        null
                    }
                }
            }.awaitAll()
        }
        val byId = results.filterNotNull().toMap()
        // Failed lookups were mapped to null, so if every lookup failed the state is left
        // untouched.
        if (byId.isEmpty()) return
        sections.value = sections.value.map { s ->
            if (s.title != title) s else s.copy(
                items = s.items.map { it -> byId[it.contentId]?.let { (sub, love) -> it.copy(subscribeNum = sub, loveCount = love) } ?: it },
            )
        }
    }

    /** Carga la siguiente página de la sección `title`; si la sección está en
     *  cascada por años, avanza por los años hasta traer ítems nuevos. */
    suspend fun loadMore(title: String) {
        val cur = paging.value[title] ?: return
        if (!cur.hasMore || cur.columnId == 0) return
        paging.value = paging.value + (title to cur.copy(loading = true))
        try {
            // A single empty pair makes sure at least one request is sent.
            val combos = cur.combos.ifEmpty { listOf("" to "") }
            if (cur.yearIdx >= 0) {
                // En cascada: saltos por año hasta acumular una página nueva.
                val existing = sections.value.firstOrNull { it.title == title }
                    ?.items?.map { it.contentId }?.toHashSet() ?: hashSetOf()
                val chunk = ArrayList<VodItem>()
                var state = cur
                var guard = 0
                // Loops until a page yields unseen items, the years run out, or 20 fetches have
                // been made; the post-increment caps fetches at 20.
                while (chunk.isEmpty() && state.yearIdx < state.cascadeYears.size && guard++ < 20) {
                    // Advances to the next year, page 1, once the pages already loaded cover the
                    // year's total. For example, yearTotal 50 and pageNum 3 give 72, which is at
                    // least 50, so it moves on. A yearTotal of 0 or -1 never triggers this.
                    val nextPage = state.pageNum * 24
                    val advance = state.yearTotal in 1..nextPage
                    val r = fetchCascade(
                        state.columnId, combos, state.cascadeYears,
                        if (advance) state.yearIdx + 1 else state.yearIdx,
                        if (advance) 1 else state.pageNum + 1,
                    )
                    // Items already in the section are dropped, so a page of repeats leaves the
                    // chunk empty and the loop fetches again.
                    chunk.addAll(r.items.filter { it.contentId !in existing })
                    // With several combos the total is set to -1, which turns off the page-count
                    // check above.
                    state = state.copy(pageNum = r.pageNum, yearIdx = r.yearIdx,
                        yearTotal = if (combos.size > 1) -1 else r.yearTotal)
                }
                sections.value = sections.value.map { s ->
                    if (s.title != title) s else {
                        val seen = hashSetOf<String>()
                        s.copy(items = (s.items + chunk).filter { seen.add(it.contentId) })
                    }
                }
                paging.value = paging.value + (title to state.copy(
                    loading = false,
                    exhausted = state.yearIdx >= state.cascadeYears.size,
                ))
                return
            }
            val nextPage = cur.pageNum + 1
            val (items, total) = fetchComboPage(cur.columnId, combos, cur.year, nextPage)
            sections.value = sections.value.map { s ->
                if (s.title != title) s else s.copy(items = (s.items + items).distinctBy { it.contentId })
            }
            // A total summed over several combos is not a real total, so -1 is stored.
            val pickedTotal = if (combos.size > 1) -1 else total.toInt()
            // The section is exhausted on an empty page, or when a known total is no larger than
            // the items held. For example, a total of 48 with 48 items held ends paging.
            val reached = items.isEmpty() ||
                (total >= 1 && total <= sections.value.first { it.title == title }.items.size)
            paging.value = paging.value + (title to PagingState(
                columnId = cur.columnId, pageNum = nextPage, total = pickedTotal,
                loading = false, exhausted = reached,
                tags = cur.tags, year = cur.year, country = cur.country, combos = cur.combos,
            ))
        } catch (e: Exception) {
            Log.i("RangerStream", "loadMore('$title') falló: $e")
            // The old page number is kept, so a retry asks for the same page again.
            paging.value = paging.value + (title to cur.copy(loading = false))
        }
    }

    /** Búsqueda por nombre dentro de una categoría (columnId), una página a la
     *  vez. Devuelve los ítems de esa página y el total de coincidencias
     *  (-1 si no viene). */
    suspend fun search(
        columnId: Int, query: String, pageNum: Int, pageSize: Int = 24,
    ): Pair<List<VodItem>, Int> {
        activeSearches.incrementAndGet()
        val resp = try { SlbApi.searchByName(columnId.toString(), query, pageNum, pageSize) }
                   finally {
                       // Runs even when the request throws, and the exception still propagates to
                       // the caller.
                       lastSearchEnd = System.currentTimeMillis()
                       activeSearches.decrementAndGet()
                   }

        // Los aciertos vienen en "searchItemList": cada fila trae un "itemList"
        // cuyos ítems se aplanan juntos. Si no hay ninguno se usan assetList,
        // list o data.assetList.
        var arr: JSONArray? = JSONArray()
        resp.optJSONArray("searchItemList")?.let { mini ->
            for (i in 0 until mini.length()) {
                val row = mini.optJSONObject(i) ?: continue
                val inner = row.optJSONArray("itemList") ?: continue
                for (j in 0 until inner.length()) inner.optJSONObject(j)?.let { arr.put(it) }
            }
        }
        // Used only when no rows gave items; arr can end up null if no fallback key exists.
        if (arr.length() <= 0) arr = resp.optJSONArray("assetList")
            ?: resp.optJSONArray("list")
            ?: resp.optJSONObject("data")?.optJSONArray("assetList")
        val totalRaw = resp.optInt("totalSize", -1)
        // The top-level totalSize wins, then data.totalSize, otherwise -1.
        val total = if (totalRaw >= 0) totalRaw else resp.optJSONObject("data")?.optInt("totalSize", -1) ?: -1
        return parseAssets(arr) to total
    }
}
