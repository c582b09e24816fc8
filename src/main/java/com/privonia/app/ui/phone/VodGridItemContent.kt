/*
 * Supplies the content for each lazy-grid cell by looking up the VodItem at the index and showing
 * it as a VodCard.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.privonia.app.ui.components.VodCard
import com.privonia.data.seed.VodItem

class VodGridItemContent(
    private val items: List<VodItem>,
    private val onVodDetail: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // A tap reports the item's contentId to onVodDetail.
        VodCard(item = item, onClick = { onVodDetail(item.contentId) })
    }
}
