/*
 * Renders a TV screen for one content section. It reads sections, paging state, filters and filter
 * options from HomeViewModel, derives the filtered list, and shows a header with counts, a filter
 * bar and a grid of fixed-width posters. Two effects ask the view model for more pages: one when
 * an active filter leaves too few matches, and one when scrolling nears the end of the list. Focus
 * goes to firstFocus once items appear, and the grid gives that requester to the last focused card
 * or to the first card. The file also holds a label mapping for section keys, a confirm dialog and
 * a shared pill button.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.app.ui.vod.SectionFilters
import com.privonia.app.ui.vod.rememberStableSectionItems
import com.privonia.data.repository.PlatformIndex
import kotlinx.coroutines.delay

@Composable
fun TvSectionGrid(
    title: String,
    viewModel: HomeViewModel,
    firstFocus: FocusRequester,
    onOpenDetail: (String) -> Unit
) {
    val sections by viewModel.vodSections.collectAsStateWithLifecycle()
    val paging by viewModel.paging.collectAsStateWithLifecycle()
    val filters by viewModel.sectionFilters.collectAsStateWithLifecycle()
    val filterOptions by viewModel.filterOptions.collectAsStateWithLifecycle()
    // A title with no stored filter gets a freshly built SectionFilters().
    val sectionFilter = filters[title] ?: SectionFilters()
    val section = sections.firstOrNull { it.title == title }
    val items = section?.items.orEmpty()
    // The saver key includes the title, so each section keeps its own scroll position, and
    // switching sections never reuses another section's grid state.
    val gridState = rememberSaveable(saver = LazyGridState.Saver, key = "grid-$title") {
        LazyGridState()
    }
    // The grid renders this list, not items, so every index and size check below refers to
    // visibleItems.
    val visibleItems = rememberStableSectionItems(
        title = title,
        items = items,
        filter = sectionFilter,
        viewportAnchor = gridState
    )
    val pagingState = paging[title]
    // Preloading needs all of these: an active filter, fewer than 24 matches, paging with a
    // nonzero columnId that is not finished, and fewer than 2000 loaded items. Example: 10 matches
    // out of 500 loaded on an unfinished column gives true. The 2000 cap ends the chain.
    val shouldPreloadFiltered = sectionFilter.active &&
        visibleItems.size < 24 &&
        pagingState != null &&
        pagingState.columnId != 0 &&
        !pagingState.finished &&
        items.size < 2000
    // The effect is keyed on items.size and the loading flag, so it runs again after each page
    // lands and keeps fetching while the condition holds. The loading check stops a second request
    // while one is in flight.
    LaunchedEffect(shouldPreloadFiltered, items.size, pagingState?.loading) {
        if (shouldPreloadFiltered && pagingState?.loading != true) {
            viewModel.loadMore(title)
        }
    }
    val filterFocus = remember { FocusRequester() }
    var lastFocusedId by rememberSaveable(title) { mutableStateOf<String?>(null) }

    // The effect is keyed on emptiness rather than size, so it fires when the list goes from empty
    // to non-empty, not on every page. The 120 ms delay lets the card holding firstFocus compose
    // first. runCatching absorbs the failure if no node is attached yet.
    LaunchedEffect(title, visibleItems.isNotEmpty()) {
        if (visibleItems.isNotEmpty()) {
            delay(120)
            runCatching { firstFocus.requestFocus() }
        }
    }

    // Auto-load more when scrolling near end.
    LaunchedEffect(title, visibleItems.size) {
        // The flow emits the index of the last laid-out item whenever the layout changes, or 0
        // while nothing is visible.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { lastVisible ->
                val p = paging[title]
                // The fetch starts within 14 items of the end. With 100 visible items it starts
                // once index 86 is on screen. The effect restarts when the size changes, so the
                // threshold follows the new size.
                if (visibleItems.isNotEmpty() && lastVisible >= visibleItems.size - 14 &&
                    p != null && !p.finished && !p.loading
                ) {
                    viewModel.loadMore(title)
                }
            }
    }

    // total is 0 when there is no paging state. The header count is then hidden unless a score
    // filter is set.
    val total = pagingState?.totalSize ?: 0
    val hasScoreFilter = sectionFilter.scoreMin > 0f

    Column(
        modifier = Modifier.fillMaxSize().padding(top = TvSafe.vertical),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = TvSafe.horizontal, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            Text(tvSectionLabel(title), color = XtText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            if (total > 0 || hasScoreFilter) {
                // With a score filter the count is the filtered visible size, since total would
                // include items the filter hides. "%,d" groups digits using the default locale,
                // for example 1234 becomes "1,234".
                Text(
                    if (hasScoreFilter) {
                        "  " + stringResource(
                            R.string.tv_count_with_score,
                            "%,d".format(visibleItems.size),
                            sectionFilter.scoreMin.toInt()
                        )
                    } else {
                        "  " + stringResource(R.string.tv_count_titles, "%,d".format(total))
                    },
                    color = XtTextSecondary,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }
        }
        // The bar gets its own requester, separate from firstFocus. focusGroup lets D-pad moves
        // treat the bar's controls as one unit.
        TvFilterBar(
            options = filterOptions,
            filter = sectionFilter,
            onFilterChange = { viewModel.setSectionFilter(title, it) },
            firstFocus = filterFocus,
            modifier = Modifier.padding(
                start = 24.dp,
                top = 18.dp,
                end = TvSafe.horizontal,
                bottom = 14.dp
            ).focusGroup()
        )
        if (visibleItems.isEmpty()) {
            // Order matters. A pending platform index comes first, then "searching" while a
            // preload or load runs, then "no results" for an active filter, and otherwise a plain
            // loading message.
            val empty = when {
                sectionFilter.platforms.isNotEmpty() && !PlatformIndex.isLoaded -> stringResource(R.string.filter_platform_loading)
                shouldPreloadFiltered || (sectionFilter.active && pagingState?.loading == true) -> stringResource(R.string.tv_searching_filtered)
                sectionFilter.active -> stringResource(R.string.tv_no_titles_filtered)
                else -> stringResource(R.string.tv_loading)
            }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(empty, color = XtTextSecondary, fontSize = 18.sp)
            }
        } else {
            // Columns are a fixed 120 dp wide, so the column count depends on the available width.
            LazyVerticalGrid(
                columns = GridCells.FixedSize(120.dp),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(
                    start = 24.dp, top = 8.dp, end = TvSafe.horizontal,
                    bottom = TvSafe.vertical + 16.dp
                ),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Keys are contentId, which must be unique within visibleItems because lazy grid
                // keys must be unique. Keys also keep each card's state when pages append.
                itemsIndexed(visibleItems, key = { _, it -> it.contentId }) { index, item ->
                    val focusId = if (lastFocusedId != null && visibleItems.any { it.contentId == lastFocusedId }) {
                        lastFocusedId
                    } else {
                        null
                    }
                    val requester = if (item.contentId == focusId || (focusId == null && index == 0)) firstFocus else null
                    TvPosterCard(
                        item = item,
                        focusRequester = requester,
                        onFocused = { lastFocusedId = item.contentId },
                        onOpen = { onOpenDetail(item.contentId) }
                    )
                }
            }
        }
    }
}

/**
 * Known section keys map to localized labels. Any other key is shown as it is.
 */
@Composable
fun tvSectionLabel(key: String) = when (key) {
    "Series" -> stringResource(R.string.tv_nav_series)
    "Destacados" -> stringResource(R.string.tv_featured)
    "Kids" -> stringResource(R.string.tv_nav_kids)
    "Anime" -> stringResource(R.string.tv_nav_anime)
    "Adultos" -> stringResource(R.string.tv_nav_adult)
    "Películas" -> stringResource(R.string.tv_nav_movies)
    else -> key
}

/**
 * A modal with a title and confirm and dismiss buttons. Initial focus goes to the dismiss button,
 * so pressing select right away dismisses the dialog.
 */
@Composable
fun TvConfirmDialog(
    title: String,
    confirmLabel: String,
    dismissLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val dismissFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(XtSurface)
                .padding(horizontal = 40.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, color = XtText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                TvButton(confirmLabel, primary = true, onClick = onConfirm)
                TvButton(dismissLabel, primary = false, focusRequester = dismissFocus, onClick = onDismiss)
            }
        }
    }
    // runCatching absorbs the failure if the dialog's button is not attached yet when focus is
    // requested.
    LaunchedEffect(Unit) {
        runCatching { dismissFocus.requestFocus() }
    }
}

/**
 * A rounded pill button. primary picks the accent background, and compact shrinks the horizontal
 * padding and font size. canFocus set to false takes it out of focus traversal. The requester is
 * attached only when one is passed in.
 */
@Composable
fun TvButton(
    text: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    canFocus: Boolean = true,
    focusRequester: FocusRequester? = null,
    compact: Boolean = false,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusProperties { this.canFocus = canFocus }
            .tvFocusable(corner = 28.dp, focusScale = 1.06f, onClick = onClick)
            .clip(RoundedCornerShape(28.dp))
            .background(if (primary) XtAccent else XtSurface2)
            .padding(horizontal = if (compact) 20.dp else 32.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label stays on one line with no wrapping, so long text is cut rather than making the
        // button taller.
        Text(
            text,
            color = XtText,
            fontSize = if (compact) 16.sp else 18.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1
        )
    }
}
