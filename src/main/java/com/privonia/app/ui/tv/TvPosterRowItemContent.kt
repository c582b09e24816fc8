/*
 * Renders one poster in a lazy TV row of VOD items, choosing which focus requester that poster
 * gets. The key is built from the row title and the content id. If it matches the saved focusKey,
 * the restore requester wins, even over the first-item case. Otherwise the item equal to the first
 * of itemsForFirst gets firstFocus, and any other item gets none. Focus and open events are passed
 * on with the item.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

import com.privonia.data.seed.VodItem

internal class TvPosterRowItemContent(
    private val items: List<VodItem>,
    private val focusKey: String?,
    private val title: String,
    private val restore: FocusRequester,
    private val itemsForFirst: List<VodItem>,
    private val firstFocus: FocusRequester?,
    private val onFocused: (VodItem) -> Unit,
    private val onOpen: (VodItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Focus restore key is scoped to the row title.
        val rowItemKey = "$title/${item.contentId}"
        // For example, title "Movies" and contentId "42" give "Movies/42". The second branch calls
        // first(), so itemsForFirst must not be empty when it is reached.
        val fr = when {
            focusKey == rowItemKey -> restore
            item == itemsForFirst.first() -> firstFocus
            else -> null
        }
        TvPosterCard(
            item = item,
            focusRequester = fr,
            onFocused = { onFocused(item) },
            onOpen = { onOpen(item) },
        )
    }
}
