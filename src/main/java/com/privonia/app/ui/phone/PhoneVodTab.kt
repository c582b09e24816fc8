/*
 * Shows one VOD section on a phone, selected by title: a header with the label and a count, a
 * debounced search field, a filter bar and a poster grid with pull-to-refresh and a load-more
 * trailer. All data comes from HomeViewModel flows, mostly maps keyed by the section title. The
 * title picks the item source, whether server search and paging apply, and the saved keys for the
 * query and grid position. While a non-blank query has a server result, those results replace the
 * filtered base list. Otherwise the base list is shown, and reaching the grid's end asks the view
 * model for more.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privonia.app.R
import com.privonia.app.ui.components.VodCard
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.app.ui.vod.CatalogPullRefresh
import com.privonia.app.ui.vod.FilterBar
import com.privonia.app.ui.vod.SectionFilters
import com.privonia.app.ui.vod.rememberStableSectionItems

import kotlinx.coroutines.delay

/**
 * onDetail receives the tapped item's contentId, and a null onBack hides the back button.
 */
@Composable
fun PhoneVodTab(
    title: String,
    viewModel: HomeViewModel,
    onDetail: (String) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // The flows are collected with lifecycle awareness; search, filters and paging are maps read
    // by title, and refreshing is a collection checked for the title.
    val sections by viewModel.vodSections.collectAsStateWithLifecycle()
    val paging by viewModel.paging.collectAsStateWithLifecycle()
    val search by viewModel.sectionSearch.collectAsStateWithLifecycle()
    val filters by viewModel.sectionFilters.collectAsStateWithLifecycle()
    val options by viewModel.filterOptions.collectAsStateWithLifecycle()
    val favorites by viewModel.vodFavorites.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshingSections.collectAsStateWithLifecycle()

    // "Explorar" and "Favoritos" are built locally, so they have no server
    // search or paging.
    val hasServerPaging = title != "Explorar" && title != "Favoritos"
    // "Explorar" merges every section and keeps the first item for each contentId, so a film
    // listed in two sections appears once. Any other title with no matching section gives an empty
    // list.
    val source = when (title) {
        "Explorar" -> sections.flatMap { it.items }.distinctBy { it.contentId }
        "Favoritos" -> favorites
        else -> sections.firstOrNull { it.title == title }?.items.orEmpty()
    }

    // Search query is saved per section.
    var query by rememberSaveable(key = "query-$title") { mutableStateOf("") }
    // Each query change restarts this effect and cancels the pending delay. Only a query left
    // unchanged for 450 ms reaches the view model, so typing "abc" quickly sends one call. On
    // first composition it also sends the empty query for server sections.
    LaunchedEffect(query) {
        delay(450)
        if (hasServerPaging) viewModel.searchSection(title, query)
    }
    val sectionSearch = if (hasServerPaging) search[title] else null
    // Both conditions are needed: until the view model publishes a result for this title, the base
    // list stays on screen. Clearing the query returns to the base list even if an old result
    // remains.
    val searching = query.isNotBlank() && sectionSearch != null
    val sectionFilters = filters[title] ?: SectionFilters()
    // The grid state is saved under a per-title key, so each section keeps its own scroll position
    // across recreation.
    val listState = rememberSaveable(key = "grid-$title", saver = LazyGridState.Saver) {
        LazyGridState()
    }
    val base = rememberStableSectionItems(title, source, sectionFilters, listState)
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (onBack != null) PhoneBackButton(onBack, Modifier.padding(start = 0.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = phoneSectionLabel(title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Only the score range counts as a filter here; 0 to 10 is the unfiltered default.
                // For example, scoreMin 6 counts only the loaded base items rather than the server
                // total.
                val filtered = sectionFilters.scoreMin > 0f || sectionFilters.scoreMax < 10f
                // The branches are checked in order: search total, then loaded filtered count,
                // then the server total when it is above zero, then the local list size.
                val subtitle = when {
                    // "%,d" groups digits for the default locale, so a total of 12345 shows as
                    // "12,345" in English.
                    searching -> stringResource(R.string.phone_results_count, "%,d".format(sectionSearch?.total ?: 0))
                    filtered -> stringResource(R.string.phone_results_loaded_count, base.size)
                    hasServerPaging -> {
                        val totalSize = paging[title]?.totalSize ?: 0
                        if (totalSize > 0) {
                            stringResource(R.string.phone_titles_count, "%,d".format(paging[title]?.totalSize ?: 0))
                        } else {
                            stringResource(R.string.phone_titles_count, base.size.toString())
                        }
                    }
                    else -> stringResource(R.string.phone_titles_count, base.size.toString())
                }
                Text(text = subtitle, color = XtTextSecondary, fontSize = 12.sp)
            }
        }

        PhoneSearchField(
            query = query,
            onQueryChange = { query = it },
            placeholder = stringResource(R.string.phone_search_in, phoneSectionLabel(title)),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )

        // The filter bar is hidden while search results are shown and for locally built sections.
        if (!searching && hasServerPaging) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                FilterBar(
                    options = options,
                    filters = sectionFilters,
                    onFiltersChange = { viewModel.setSectionFilter(title, it) },
                )
            }
        }

        // searching implies sectionSearch is non-null, so the !! cannot throw here.
        val shown = if (searching) sectionSearch!!.items else base
        // Search pages continue until the result is finished, and local sections never page.
        // Server paging also needs a nonzero columnId, and a missing paging entry yields false.
        val showMore = when {
            searching -> sectionSearch?.finished != true
            !hasServerPaging -> false
            else -> paging[title]?.let { it.columnId != 0 && !it.finished } == true
        }
        // The spinner follows whichever source currently feeds the grid.
        val showMoreLoading = if (searching) sectionSearch?.loading == true else paging[title]?.loading == true

        // While searching, the empty state tells an ongoing search apart from a finished one with
        // no hits, which names the query.
        if (shown.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(36.dp), tint = XtTextSecondary)
                    Text(
                        text = if (searching) {
                            if (sectionSearch?.loading == true) stringResource(R.string.phone_searching) else stringResource(R.string.phone_no_results_for, query)
                        } else {
                            stringResource(R.string.phone_section_empty)
                        },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                        color = XtTextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        } else {
            // Refresh state is tracked per title, and local sections pass no refresh action.
            CatalogPullRefresh(
                refreshing = refreshing.contains(title),
                onRefresh = if (hasServerPaging) {
                    { viewModel.refreshSection(title) }
                } else {
                    null
                },
            ) {
            // Adaptive columns fit as many 104 dp cells as the width allows. With 328 dp left
            // after padding, (328 + 10) / (104 + 10) gives 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 104.dp),
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Lazy grid keys must be unique, so contentIds in the shown list must not repeat.
                items(shown.size, key = { shown[it].contentId }) { idx ->
                    val item = shown[idx]
                    VodCard(item = item, onClick = { onDetail(item.contentId) })
                }
                if (showMore) {
                    // The trailer spans a full row and is composed only when scrolled near view,
                    // so its composition is what signals the end of the list.
                    item(key = "__load_more__", span = { GridItemSpan(maxLineSpan) }) {
                        // Keying on shown.size fires one request per list length. When a page
                        // extends the list, the effect runs again. If a page adds nothing, no
                        // repeat request follows.
                        LaunchedEffect(shown.size) {
                            if (searching) viewModel.searchSectionMore(title) else viewModel.loadMore(title)
                        }
                        // The padded box keeps the trailer's height even when no spinner is drawn.
                        Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            if (showMoreLoading) {
                                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = XtAccent, strokeWidth = 3.dp)
                            }
                        }
                    }
                }
            }
            }
        }
    }
}
