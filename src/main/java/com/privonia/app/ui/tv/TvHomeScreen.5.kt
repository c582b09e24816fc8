/*
 * Renders rows of the TV home screen and carries a small state helper. The recent-row extension
 * turns a list of RecentItem into LazyRow entries. Each cell gets the whole list, both focus
 * requesters and the shared listFocused and isPlayerOpen flags, so every cell in the row reads and
 * writes one set of state. TvPosterRow stacks a title over a horizontal lazy list of VodItem
 * posters, and each poster cell receives the restore target and callbacks unchanged.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp
import com.privonia.app.ui.home.RecentItem
import com.privonia.data.seed.VodItem
import com.privonia.domain.model.Channel

/**
 * Writes the flag into the given state, so composables that read that state recompose when it
 * changes.
 */
internal fun setRecentRowState(
    state: MutableState<Boolean>,
    it: Boolean,
) {
    state.value = it
}

// Content of the recent row's LazyRow, keyed by item id.
private fun LazyListScope.recentRowItems(
    items: List<RecentItem>,
    restoreKey: String,
    childrenFocusRequester: FocusRequester,
    restoreFocusRequester: FocusRequester,
    onFocused: (RecentItem) -> Unit,
    onOpen: (RecentItem) -> Unit,
    onLongPress: (RecentItem) -> Unit,
    listFocused: MutableState<Boolean>,
    isPlayerOpen: MutableState<Boolean>,
) {
    // Compose requires these keys to be unique within the list, so two RecentItems sharing one id
    // break the row.
    items(items, key = { it.id }) { item ->
        TvRecentRowItemContent(
            item = item,
            items = items,
            restoreKey = restoreKey,
            childrenFocusRequester = childrenFocusRequester,
            restoreFocusRequester = restoreFocusRequester,
            onFocused = onFocused,
            onOpen = onOpen,
            onLongPress = onLongPress,
            listFocused = listFocused,
            isPlayerOpen = isPlayerOpen,
        )
    }
}

/**
 * An empty items list still shows the title above an empty row. The title doubles as focusKey for
 * every cell, and firstItemFocusRequester, which may be null, is passed to each cell as is.
 */
@Composable
fun TvPosterRow(
    title: String,
    items: List<VodItem>,
    firstItemFocusRequester: FocusRequester?,
    restoreItemId: String?,
    restore: FocusRequester,
    onFocused: (VodItem) -> Unit,
    onOpen: (VodItem) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TvRowTitle(title)
        // focusRestorer returns focus to the child that last held it when focus re-enters the row
        // from outside.
        LazyRow(
            modifier = Modifier.focusRestorer(),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keys pair seriesId with the index, so two entries from the same series still get
            // distinct keys. The cell reads items at the index Compose passes.
            items(items.size, key = { idx -> "${items[idx].seriesId}#$idx" }) { index ->
                TvPosterCell(
                    item = items[index],
                    restoreItemId = restoreItemId,
                    focusKey = title,
                    restore = restore,
                    firstItemFocusRequester = firstItemFocusRequester,
                    onFocused = onFocused,
                    onOpen = onOpen,
                )
            }
        }
    }
}
