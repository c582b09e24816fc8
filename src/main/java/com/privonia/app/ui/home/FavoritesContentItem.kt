/*
 * Renders one favorites grid cell: takes the VodItem at index from items, shows it as a VodCard,
 * and passes that item's contentId to onDetail on click.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.privonia.app.ui.components.VodCard
import com.privonia.data.seed.VodItem

@Composable
internal fun LazyGridItemScope.FavoritesContentItem(items: List<VodItem>, onDetail: (String) -> Unit, index: Int) {
    val item: VodItem = items[index]
    val onClick: () -> Unit = {
        onDetail.invoke(items[index].contentId)
    }
    VodCard(item = item, onClick = onClick)
}
