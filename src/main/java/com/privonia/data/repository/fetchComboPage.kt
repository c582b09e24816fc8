package com.privonia.data.repository

import com.privonia.data.seed.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fires all (genre, country) combos concurrently for a fixed year.
 * Returns (merged visible list, sum of totalSize across all combos).
 */
internal suspend fun fetchComboPage(
    scope: CoroutineScope,
    combos: List<Pair<String?, String?>>,
    columnId: Int,
    page: Int,
    year: String?,
    catalog: VodCatalog
): Pair<List<VodItem>, Long> {
    // Failed combos come back null and are dropped below.
    val results = combos.map { (g, c) ->
        scope.async(Dispatchers.IO) { fetchComboResults(columnId, page, g, year, c, catalog) }
    }.awaitAll()

    // Keyed by contentId: an item seen in several combos keeps its first position but takes the
    // last combo's value.
    val merged = LinkedHashMap<String, VodItem>()
    var total  = 0L
    for ((items, t) in results.filterNotNull()) {
        // The total still counts items shared by several combos, so it can exceed the merged list
        // size.
        if (t > 0) total += t
        for (item in items) merged[item.contentId] = item
    }
    return merged.values.toList() to total
}
