package com.privonia.app.ui.vod

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import com.privonia.app.ui.common.FilterLabels
import com.privonia.data.repository.PlatformIndex
import com.privonia.data.seed.VodItem

/** Filtra y ordena los items de una sección en el cliente según [filter]. */
internal fun filterAndSort(items: List<VodItem>, filter: SectionFilters): List<VodItem> {
    val platformMask = PlatformIndex.maskOfKeys(filter.platforms)
    val kept = items.filter { item ->
        (filter.genres.isEmpty() || filter.genres.any { FilterLabels.matchesGenre(item.tags, it) }) &&
            (filter.countries.isEmpty() || filter.countries.any { FilterLabels.matchesCountry(item.countryRaw, it) }) &&
            (filter.year.isEmpty() || item.year.startsWith(filter.year)) &&
            // Con rango de nota, los títulos sin nota quedan fuera.
            (filter.scoreMin <= 0f && filter.scoreMax >= 10f || item.scoreValue > 0f && item.scoreValue in filter.scoreMin..filter.scoreMax) &&
            (filter.platforms.isEmpty() || PlatformIndex.maskOf(item) and platformMask != 0)
    }
    val sorted = when (filter.sort) {
        SectionSort.RECENTES -> kept   // el orden del servidor ya es el más reciente primero
        SectionSort.POPULARES -> kept.sortedByDescending { it.loveCount }
        SectionSort.VALORADOS -> kept.sortedByDescending { it.scoreValue }
        SectionSort.VISTOS -> kept.sortedByDescending { it.subscribeNum }
    }
    return if (filter.reverse) sorted.reversed() else sorted
}

/**
 * Items de la sección [title] filtrados y ordenados. Una vez que el usuario se desplazó por la
 * grilla, los títulos ya mostrados conservan su lugar y las páginas nuevas se agregan al final,
 * para que la grilla no salte; un cambio de filtro o [resetSectionOrder] vuelven a ordenar todo.
 */
@Composable
fun rememberStableSectionItems(
    title: String,
    items: List<VodItem>,
    filter: SectionFilters,
    viewportAnchor: LazyGridState,
): List<VodItem> {
    val platformVersion by PlatformIndex.version.collectAsState()
    val generation = SectionOrderStore.generation[title] ?: 0
    LaunchedEffect(title, viewportAnchor, filter, generation) {
        snapshotFlow { viewportAnchor.firstVisibleItemIndex > 0 }.collect { if (it) SectionOrderStore.scrolled.add(title) }
    }
    val applied = remember(title) { arrayOfNulls<SectionFilters>(1) }
    return remember(title, items, filter, platformVersion, generation) {
        if (applied[0] != filter) {
            applied[0] = filter
            SectionOrderStore.scrolled.remove(title)
        }
        val sorted = filterAndSort(items, filter)
        val prev = SectionOrderStore.ids[title]
        val result = if (prev != null && title in SectionOrderStore.scrolled) {
            val byId = sorted.associateBy { it.contentId }
            val kept = prev.mapNotNull { byId[it] }
            val keptIds = kept.mapTo(HashSet()) { it.contentId }
            kept + sorted.filter { it.contentId !in keptIds }
        } else {
            sorted
        }
        SectionOrderStore.ids[title] = result.map { it.contentId }
        result
    }
}

/** Olvida el orden guardado de la sección: la próxima lectura vuelve a ordenar todo. */
fun resetSectionOrder(title: String) {
    SectionOrderStore.ids.remove(title)
    SectionOrderStore.scrolled.remove(title)
    SectionOrderStore.generation[title] = (SectionOrderStore.generation[title] ?: 0) + 1
}
