/*
 * Renders the TV home screen's recents row as a lazy-list item. Remembered callbacks update the
 * shared focus-key, preview and hero states on focus, open a channel or a detail screen on select,
 * and remove entries through the view model.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentItem
import com.privonia.domain.model.Channel

internal class TvRecentItemContent(
    private val req: FocusRequester?,
    private val firstFocus: FocusRequester,
    private val focusKey: MutableState<String?>,
    private val onOpenChannel: (String) -> Unit,
    private val viewModel: HomeViewModel,
    private val onOpenDetail: (String) -> Unit,
    private val recents: State<List<RecentItem>>,
    private val previewChannel: MutableState<Channel?>,
    private val hero: MutableState<TvHeroInfo?>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        val r = recents.value
        val req = req
        val fk = focusKey.value
        val firstFocus = firstFocus
        // Remembered per focusKey state object, so the row keeps one callback instance across
        // recompositions; focusing item id 5 sets the key to rec/5.
        val onFocus = remember(focusKey) {
            { item: RecentItem ->
                previewChannel.value = null
                focusKey.value = "rec/${item.id}"
                // Live recents show no artwork in the hero area.
                hero.value = TvHeroInfo(
                    item.label,
                    item.kind.label,
                    "",
                    if (!item.isLive) item.imageUrl else null,
                )
            }
        }
        // Live items open their channel directly; other items first call stopPreview on the view
        // model, then open the detail screen.
        val onSelect: (RecentItem) -> Unit = remember(onOpenChannel, viewModel, onOpenDetail) {
            { item ->
                if (item.isLive) onOpenChannel(item.id)
                else {
                    viewModel.stopPreview()
                    onOpenDetail(item.id)
                }
            }
        }
        val onRemove: (RecentItem) -> Unit = remember(focusKey, viewModel) {
            { item -> focusKey.removeRecentAndClear(viewModel, item) }
        }
        TvRecentRow(r, req, fk, firstFocus, onFocus, onSelect, onRemove)
    }

    /**
     * Clears the focus key before removal, so focus no longer targets the removed item's key.
     */
    private fun MutableState<String?>.removeRecentAndClear(
        viewModel: HomeViewModel,
        item: RecentItem,
    ) {
        value = null
        viewModel.removeRecent(item)
    }
}
