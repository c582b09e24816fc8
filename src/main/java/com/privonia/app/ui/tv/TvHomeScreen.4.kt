package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentItem
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import com.privonia.domain.model.Channel

/** Derives the immersive hero's metadata from a VOD. Tolerant of missing/blank segments. */
private fun VodItem.toHero(): TvHeroInfo {
    // E.g. year "2021", score "7.5", tags " Drama, " gives "2021 · IMDb 7.5 · Drama"; a score of
    // "0" or blank is dropped.
    val parts = listOf(
        year,
        score.takeIf { it.isNotBlank() && it != "0" }?.let { "IMDb $it" } ?: "",
        tags,
    ).map { it.trim().trim(',').trim() }.filter { it.isNotEmpty() }
    // Falls back to the poster when there is no backdrop.
    return TvHeroInfo(
        title = name,
        meta = parts.joinToString(" · "),
        description = description,
        imageUrl = backdropUrl ?: posterUrl,
        contentId = contentId,
    )
}

/* ---- Sub-composables ----------------------------------------------------------------------- */

/** Section label shared by the rows. */
@Composable
private fun TvRowTitle(text: String) {
    Text(
        text = text,
        color = xtText,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 24.dp, bottom = 10.dp),
    )
}

/** The "Continue Watching" row, with a remove hint under the focused tile. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TvRecentRow(
    recents: List<RecentItem>,
    firstFocus: FocusRequester?,
    restoreId: String?,
    restoreFocus: FocusRequester,
    onPlay: (RecentItem) -> Unit,
    onBrowse: (RecentItem) -> Unit,
    onRemove: (RecentItem) -> Unit,
) {
    var focusedRecentId by remember { mutableStateOf<String?>(null) }
    // Reset on every focus change so a hold never carries over to the next tile.
    var removeHeld by remember { mutableStateOf(false) }
    Column {
        TvRowTitle(stringResource(R.string.tv_continue_watching))
        // focusRestorer returns focus to the row's last-focused tile when focus re-enters the row.
        LazyRow(
            modifier = Modifier.focusRestorer(),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keying by id keeps the other tiles' state and focus when one is removed; ids must be
            // unique or LazyRow throws.
            itemsIndexed(recents, key = { _, it -> it.id }) { index, recent ->
                RecentTile(
                    recent = recent,
                    isFocused = focusedRecentId == recent.id,
                    removeHeld = focusedRecentId == recent.id && removeHeld,
                    onFocused = { focusedRecentId = recent.id; removeHeld = false },
                    onBlurred = { if (focusedRecentId == recent.id) focusedRecentId = null },
                    onHoldDown = { removeHeld = true },
                    onHoldUp = { removeHeld = false },
                    onPlay = { onPlay(recent) },
                    onBrowse = { onBrowse(recent) },
                    onRemove = { onRemove(recent) },
                    modifier = when {
                        // A pending restore target wins, so if it is the first tile, that tile
                        // does not also take `firstFocus`.
                        recent.id == restoreId -> Modifier.focusRequester(restoreFocus)
                        index == 0 && firstFocus != null -> Modifier.focusRequester(firstFocus)
                        else -> Modifier
                    },
                )
            }
        }
        // The id can outlive a removed tile, so the hint also checks the tile is still listed.
        if (focusedRecentId != null && recents.any { it.id == focusedRecentId }) {
            Text(
                text = stringResource(R.string.tv_recent_remove_hint),
                color = xtTextSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 24.dp),
            )
        }
    }
}

/**
 * Fills the home's lazy column: Recents, Live, then the category rows with the featured rows
 * placed after the first two.
 */
private fun LazyListScope.tvHomeLazyContent(
    firstFocus: FocusRequester,
    liveChannels: List<Channel>,
    recentItems: State<List<RecentItem>>,
    focusedRecentId: MutableState<String?>,
    onPlayChannel: (Channel) -> Unit,
    viewModel: HomeViewModel,
    onOpenVod: (VodItem) -> Unit,
    heroInfo: MutableState<TvHeroInfo?>,
    liveRowFocused: MutableState<Boolean>,
    heroChannel: State<Channel?>,
    sectionsState: State<List<VodSection>>,
    featuredState: State<List<VodSection>>,
) {
    // `nothingPriorFocused` lets the first row to render take the first-focus requester, and only
    // while no focus id is pending; only when the Recents row is hidden does the Live row take it.
    var nothingPriorFocused = recentItems.value.isEmpty()

    if (recentItems.value.isNotEmpty()) {
        // While a focus id is pending, that id is restored instead of the first tile taking focus.
        val focusThis = if (focusedRecentId.value == null) firstFocus else null
        item(key = "recents") {
            RecentsRowItem(
                focusThis = focusThis,
                firstFocus = firstFocus,
                focusedRecentId = focusedRecentId,
                onPlayChannel = onPlayChannel,
                viewModel = viewModel,
                onOpenVod = onOpenVod,
                recentItems = recentItems,
                heroInfo = heroInfo,
                liveRowFocused = liveRowFocused,
            )
        }
        nothingPriorFocused = false
    }
    if (liveChannels.isNotEmpty()) {
        val focusLive = if (nothingPriorFocused && focusedRecentId.value == null) firstFocus else null
        item(key = "live") {
            LiveRowItem(
                liveChannels = liveChannels,
                focusLive = focusLive,
                firstFocus = firstFocus,
                focusedRecentId = focusedRecentId,
                onPlayChannel = onPlayChannel,
                heroChannel = heroChannel,
                heroInfo = heroInfo,
                liveRowFocused = liveRowFocused,
            )
        }
        nothingPriorFocused = false
    }
    // Empty sections are dropped so they render no row and cannot take the first-focus requester;
    // featured rows are not filtered.
    val validSections = sectionsState.value.filter { it.items.isNotEmpty() }
    // The featured rows go after the first two category rows.
    val featured = featuredState.value
    // E.g. sections A, B, C and featured F give A, B, F, C; with fewer than two valid sections the
    // featured rows come last.
    val mixed = validSections.take(2) + featured + validSections.drop(2)
    for (section in mixed) {
        val focusThis = if (nothingPriorFocused && focusedRecentId.value == null) firstFocus else null
        // Keys come from the title, so titles must be unique across category and featured rows; a
        // duplicate key makes the lazy column throw.
        item(key = "sec-${section.title}") {
            SectionRowItem(
                section = section,
                focusThis = focusThis,
                firstFocus = firstFocus,
                focusedRecentId = focusedRecentId,
                viewModel = viewModel,
                onOpenVod = onOpenVod,
                heroInfo = heroInfo,
                liveRowFocused = liveRowFocused,
            )
        }
        // After any row is emitted, later rows never take the first-focus requester.
        nothingPriorFocused = false
    }
}
