/*
 * Lays out item cards by index. Item fetches the item at index i, and relatedCard places its card
 * in a box 108 dp wide, anchored top-start, with a click that opens the item's detail.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.privonia.app.ui.components.VodCard
import com.privonia.data.seed.VodItem

internal class VodCardItem(
    private val items: List<VodItem>,
    private val onOpenDetail: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(i: Int) = relatedCard(items[i], onOpenDetail)
}

@Composable
internal fun LazyItemScope.relatedCard(rel: VodItem, onOpenDetail: (String) -> Unit) {
    Box(modifier = Modifier.width(108.dp), contentAlignment = Alignment.TopStart, content = {
        val onClick = remember(onOpenDetail, rel) { OpenDetailAction(onOpenDetail, rel) }
        VodCard(rel, onClick)
    })
}
