/*
 * Adapts the list of recent items to a lazy-row item callback: the item at the given index is
 * drawn as a RecentCard of fixed cardWidth, and its click and remove actions each pass that same
 * item to the matching constructor callback.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class RecentRailItemContent(
    private val items: List<RecentItem>,
    private val onPlay: (RecentItem) -> Unit,
    private val onRemove: (RecentItem) -> Unit,
    private val cardWidth: Dp,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        RecentCard(
            item = item,
            onClick = { onPlay(item) },
            onRemove = { onRemove(item) },
            modifier = Modifier.width(cardWidth),
        )
    }

}
