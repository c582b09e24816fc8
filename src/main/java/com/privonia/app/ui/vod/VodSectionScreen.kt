/*
 * Renders one catalogue section as a header with the title, a count and an optional search field,
 * then a filter bar, then either a poster grid or an empty-state message. A non-blank query with a
 * non-null search switches the screen from the section's filtered items, from
 * rememberStableSectionItems, to remote search results. That same mode picks the count label, the
 * footer flags and whether paging calls onLoadMore or onSearchMore. Pages are requested by a
 * footer cell when it is composed, and by an effect that keeps loading while active filters match
 * fewer than 24 items. The query and the scroll position are saved per title.
 */
package com.privonia.app.ui.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.privonia.app.R
import com.privonia.app.ui.components.VodCard
import com.privonia.app.ui.home.SectionSearch
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.data.repository.FilterOptions
import com.privonia.data.seed.VodItem

import kotlinx.coroutines.delay

/**
 * The caller owns the items, paging, search and filter state; this composable only reads flags and
 * reports user intent through the callbacks.
 */
@Composable
fun VodSectionScreen(
    title: String,
    items: List<VodItem>,
    onDetail: (String) -> Unit,
    emptyMessage: String? = null,
    totalCount: Int = 0,
    canLoadMore: Boolean = false,
    loadingMore: Boolean = false,
    onLoadMore: () -> Unit = {},
    search: SectionSearch? = null,
    onSearch: (String) -> Unit = {},
    onSearchMore: () -> Unit = {},
    filters: SectionFilters = SectionFilters(),
    options: FilterOptions? = null,
    onFiltersChange: (SectionFilters) -> Unit = {},
    refreshing: Boolean = false,
    onRefresh: (() -> Unit)? = null,
    showSearch: Boolean = true
) {
    // La query se guarda por sección; la búsqueda remota se lanza tras 450 ms sin cambios.
    var query by rememberSaveable(key = "query-$title") { mutableStateOf("") }
    // LaunchedEffect cancels the pending coroutine on each query change, so onSearch runs only
    // after the text has been still for 450 ms. It also runs with the empty query on first
    // composition and after clearing.
    LaunchedEffect(query) { delay(450); onSearch(query) }
    // A whitespace-only query is still passed to onSearch but keeps the section view, because
    // isNotBlank is false.
    val searching = query.isNotBlank() && search != null
    // Filters are ignored while searching, so filtersActive is false in search mode even if
    // filters.active is true.
    val filtersActive = !searching && filters.active

    // Estado del grid guardado por sección para conservar la posición del scroll.
    val gridState = rememberSaveable(saver = LazyGridState.Saver, key = "grid-$title") { LazyGridState() }

    // Items estables de la sección según los filtros y el estado del grid.
    val stableItems = rememberStableSectionItems(title, items, filters, gridState)

    // Auto-paginación al activar filtros: si el resultado es escaso y aún hay más, traer la
    // siguiente página sola (tope de 2000 items) hasta llenarlo.
    val autoLoading = filtersActive && stableItems.size < 24 && canLoadMore && items.size < 2000
    // Keying on items.size and loadingMore re-checks the condition after each page arrives. For
    // example, with 300 items loaded and 10 matching the filters, pages keep coming until 24
    // match, canLoadMore turns false, or 2000 items are loaded.
    LaunchedEffect(autoLoading, items.size, loadingMore) { if (autoLoading && !loadingMore) onLoadMore() }

    // Priority is search total, then the loaded count when a score range is set, then totalCount,
    // then the local size. The "%,d" format adds grouping separators in the default locale, so
    // 12345 may show as "12,345".
    val countLabel = when {
        searching -> stringResource(R.string.common_results_fmt, String.format("%,d", search?.total ?: 0))
        filters.scoreMin > 0f || filters.scoreMax < 10f -> stringResource(R.string.common_results_loaded_fmt, stableItems.size)
        totalCount > 0 -> stringResource(R.string.common_titles_fmt, String.format("%,d", totalCount))
        else -> stringResource(R.string.common_titles_fmt, stableItems.size.toString())
    }
    // The non-null assertion holds because searching already requires search != null.
    val shown = if (searching) search!!.items else stableItems
    // In search mode the footer stays while finished is false or null, so a search state without a
    // finished value keeps asking for more.
    val footerMore = if (searching) search?.finished != true
                     else canLoadMore
    val footerLoading = if (searching) search?.loading == true else loadingMore

    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            Text(countLabel, style = MaterialTheme.typography.bodyMedium, color = XtTextSecondary)
            Spacer(Modifier.weight(1f))
            // Buscador remoto; se oculta con showSearch = false.
            if (showSearch) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.common_search_in_fmt, title), color = XtTextSecondary) },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            IconButton(onClick = { query = "" }) { Icon(Icons.Filled.Clear, stringResource(R.string.common_clear_search)) }
                        }
                    },
                    modifier = Modifier.width(320.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onSurface, unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                        focusedContainerColor = XtSurface2, unfocusedContainerColor = XtSurface2,
                        focusedBorderColor = XtAccent, unfocusedBorderColor = Color(0xFF2B2B36),
                        cursorColor = XtAccent
                    )
                )
            }
        }
        // The filter bar is left out while searching, which matches filters being ignored in that
        // mode.
        if (!searching) FilterBar(options = options, filters = filters, onFiltersChange = onFiltersChange)

        if (shown.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Filled.Search, null, tint = XtTextSecondary, modifier = Modifier.size(42.dp))
                // The branches are checked in order. While auto-paging or loading with filters on,
                // a "searching" text appears instead of "no titles", so an empty filtered page
                // does not read as a final empty result.
                val emptyText = when {
                    searching -> if (search?.loading == true) stringResource(R.string.common_searching)
                                 else stringResource(R.string.common_no_results_fmt, query)
                    autoLoading || (filtersActive && loadingMore) -> stringResource(R.string.common_searching_filters)
                    filtersActive -> stringResource(R.string.common_no_titles_filters)
                    else -> emptyMessage ?: stringResource(R.string.common_section_empty)
                }
                Text(emptyText, style = MaterialTheme.typography.bodyLarge, color = XtTextSecondary, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp))
            }
        } else {
            // Refresco por gesto.
            CatalogPullRefresh(refreshing = refreshing, onRefresh = onRefresh) {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(120.dp),
                    state = gridState,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Keys are contentId, so each contentId must appear only once in shown,
                    // because lazy grid keys must be unique.
                    items(count = shown.size, key = { shown[it].contentId }) { i ->
                        VodCard(item = shown[i], onClick = { onDetail(shown[i].contentId) })
                    }
                    if (footerMore) {
                        // The footer spans the full row, so it sits alone below the last line of
                        // cards whatever the adaptive column count is.
                        item(key = "__load_more__", span = { GridItemSpan(maxLineSpan) }) {
                            // This effect runs when the footer cell is composed, meaning scrolled
                            // into view, and again whenever shown.size changes while it stays
                            // composed. A list too short to fill the screen therefore keeps
                            // requesting pages until footerMore turns false.
                            LaunchedEffect(shown.size) { if (searching) onSearchMore() else onLoadMore() }
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                // The spinner appears only while loading. Otherwise the box stays
                                // empty but still occupies the footer, so its effect can fire.
                                if (footerLoading) CircularProgressIndicator(Modifier.size(28.dp), color = XtAccent, strokeWidth = 3.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}
