/*
 * Shows VOD search results as a six-column lazy grid of VodCard tiles. Tapping a tile passes that
 * item's contentId back through onVodDetail, so the caller decides what opening a detail means.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privonia.app.ui.components.VodCard
import com.privonia.data.seed.VodItem

@Composable
internal fun SearchResults(
    items: List<VodItem>, onVodDetail: (String) -> Unit,
) = LazyVerticalGrid(
    columns = GridCells.Fixed(6),
    modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
    contentPadding = PaddingValues(top = 8.dp, bottom = 48.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
) {
    // Keying by contentId keeps each tile's state tied to its item when results change, and it
    // means two results with the same contentId would clash as duplicate keys.
    items(items = items, key = { it.contentId }) { item ->
        val onClick = remember(onVodDetail, item) { { onVodDetail(item.contentId) } }
        VodCard(item = item, onClick = onClick)
    }
}
