/*
 * Shows a tab with a horizontal row of chips above either a live listing or a paged grid of
 * on-demand titles. Everything it shows comes from the view model's adultSection state. The first
 * chip sets the selection to -1, which shows the live listing. Each other chip sets the selection
 * to its category index, which shows that category's grid. Taps and page requests go back to the
 * view model, which publishes new state and triggers recomposition.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privonia.app.R
import com.privonia.app.ui.components.VodCard
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtTextSecondary

@Composable
fun PhoneAdultTab(viewModel: HomeViewModel, onFullscreen: (String) -> Unit, onDetail: (String) -> Unit) {
    val adult by viewModel.adultSection.collectAsStateWithLifecycle()
    // Keyed on Unit, so the section load is requested once each time this tab enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { viewModel.ensureAdultSection() }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        LazyRow(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // -1 is the live sentinel; category chips use their list position, so a
                // non-negative selection doubles as an index into categories.
                PhoneChip(stringResource(R.string.phone_tab_live), adult.selected == -1) {
                    viewModel.selectAdultCategory(-1)
                }
            }
            items(adult.categories.size) { i ->
                val cat = adult.categories[i]
                PhoneChip(cat.alias.ifBlank { cat.name }, adult.selected == i) {
                    viewModel.selectAdultCategory(i)
                }
            }
        }
        if (adult.selected == -1) {
            // weight(1f) gives the live tab only the height left below the chip row;
            // statusBarInset is false because the enclosing Column already applies
            // statusBarsPadding.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                PhoneLiveTab(viewModel, onFullscreen, adults = true, statusBarInset = false)
            }
        } else {
            PhoneAdultGrid(adult, onDetail, viewModel::loadMoreAdult)
        }
    }
}

/**
 * Draws the selected category's title, its title count and a grid of VodCards. It shows a spinner
 * or an empty message when no items exist yet, and adds a footer that asks for the next page.
 */
@Composable
private fun PhoneAdultGrid(
    adult: HomeViewModel.AdultSectionState,
    onDetail: (String) -> Unit,
    onLoadMore: () -> Unit,
) {
    // getOrNull turns an out-of-range selection into a null category, so the heading becomes an
    // empty string instead of throwing.
    val category = adult.categories.getOrNull(adult.selected)
    val categoryName = category?.let { it.alias.ifBlank { it.name } }.orEmpty()
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp)) {
            Text(categoryName, color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Prefers the reported total when positive; for example, a total of 0 with 37 loaded
            // items shows 37.
            val countLabel = if (adult.total > 0) adult.total else adult.items.size
            Text(
                text = stringResource(R.string.phone_titles_count, String.format("%,d", countLabel)),
                color = XtTextSecondary,
                fontSize = 12.sp,
            )
        }
        if (adult.items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (adult.loading) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = XtAccent, strokeWidth = 3.dp)
                } else {
                    Text(stringResource(R.string.phone_section_empty), color = XtTextSecondary, fontSize = 14.sp)
                }
            }
        } else {
            // The scroll state is remembered only in this branch, so falling back to the empty
            // branch discards the scroll position.
            val gridState = rememberLazyGridState()
            LazyVerticalGrid(
                columns = GridCells.Adaptive(104.dp),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // contentId keys keep cards stable as pages are appended; the keys must be unique
                // within items for the lazy grid.
                items(adult.items, key = { it.contentId }) { item ->
                    VodCard(item) { onDetail(item.contentId) }
                }
                if (!adult.finished) {
                    // Full-width footer: requests the next page whenever it comes into view with a new item count
                    item(span = { GridItemSpan(maxLineSpan) }, key = "__load_more__") {
                        // Because the effect is keyed on item count, a page that adds no items
                        // does not fire it again until the footer leaves and re-enters
                        // composition.
                        LaunchedEffect(adult.items.size) { onLoadMore() }
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            // While no page is loading, the footer is an empty padded box.
                            if (adult.loadingMore) {
                                CircularProgressIndicator(Modifier.size(28.dp), color = XtAccent, strokeWidth = 3.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}
