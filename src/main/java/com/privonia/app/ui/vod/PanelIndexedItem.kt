/*
 * Renders the panel row at one list index: it marks the episode current by content id, picks a
 * progress fraction, gives the focus requester only to the TV focus row and hands all of it to
 * EpisodeRow.
 */
package com.privonia.app.ui.vod

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.privonia.app.ui.common.EpisodeItem

class PanelIndexedItem(
    private val items: List<EpisodeItem>,
    private val current: String?,
    private val liveDurationMs: Long,
    private val livePositionMs: Long,
    private val tv: Boolean,
    private val focusIndex: Int,
    private val currentFocus: FocusRequester?,
    private val onPlay: (EpisodeItem) -> Unit,
    private val onClose: () -> Unit,
    private val viewModel: VodPlayerViewModel
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    // The index must be within items or this throws.
    val it = items[index]
    val cur = it.contentId == current
    // The current episode shows live progress, e.g. 30000 of 120000 ms gives 0.25, clamped to
    // 0..1; a zero duration falls back to the stored fraction.
    val pct =
        if (cur && liveDurationMs > 0) {
          (livePositionMs.toFloat() / liveDurationMs).coerceIn(0f, 1f)
        } else {
          val cid = it.contentId
          // Keyed on content id, so the view model is asked again only when the row shows another
          // episode.
          remember(cid) { viewModel.watchedFraction(it) }
        }
    val req =
        if (tv && index == focusIndex) {
          currentFocus
        } else {
          null
        }
    // Clicking the playing episode closes the panel rather than playing it again.
    val onClick = { if (!cur) onPlay(it) else onClose() }
    EpisodeRow(e = it, current = cur, fraction = pct, tv = tv, focus = req, onClick = onClick)
  }
}
