/*
 * Lays out the TV detail action buttons in one horizontal row inside a lazy list item. The primary
 * button plays or continues, a from-start button follows only when resume is set, then favourite
 * and trailer buttons. Play clicks call onPlay with a content id and the item name; playFocus is
 * bound to the primary button.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.detail.DetailViewModel
import com.privonia.app.ui.detail.VodSeason
import com.privonia.data.seed.VodItem

/** Play or continue, from start, my list and trailer button row. */
@Composable
internal fun LazyItemScope.TvDetailActions(
    resume: String?,
    resumeEp: com.privonia.app.ui.detail.VodEpisode?,
    seasons: List<VodSeason>,
    episodes: List<com.privonia.app.ui.detail.VodEpisode>,
    isFavorite: Boolean,
    item: VodItem?,
    vm: DetailViewModel,
    playFocus: FocusRequester,
    onPlay: (contentId: String, title: String) -> Unit,
) {
    // Captured during composition because the trailer click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    Row(
        Modifier.padding(horizontal = TvSafe.horizontal),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // True only when there is a choice to make, e.g. one season with one episode gives false.
        val hasEpisodePicker = episodes.size > 1 || seasons.size > 1
        TvButton(
            text = when {
                // With resumeEp number 3 and two seasons, the label is tv_continue_ep filled with
                // vm.episodeTag(3).
                resumeEp != null && hasEpisodePicker ->
                    stringResource(R.string.tv_continue_ep, vm.episodeTag(resumeEp.number))
                resume != null -> "▶  " + stringResource(R.string.tv_continue)
                else -> "▶  " + stringResource(R.string.tv_play)
            },
            primary = true,
            focusRequester = playFocus,
            onClick = { val id = resume ?: episodes.firstOrNull()?.contentId ?: "_"; onPlay(id, item?.name.orEmpty()) },
        )
        // From start always targets the first episode in the list, so it only appears when a
        // resume point exists.
        if (resume != null) {
            TvButton(
                text = stringResource(R.string.tv_from_start),
                primary = false,
                onClick = { val id = episodes.firstOrNull()?.contentId ?: "_"; onPlay(id, item?.name.orEmpty()) },
            )
        }
        TvButton(
            text = if (isFavorite) "♥  " + stringResource(R.string.tv_in_my_list) else "♡  " + stringResource(R.string.tv_my_list),
            primary = false,
            onClick = { vm.toggleFavorite() },
        )
        // Trailer for the current title, once it has loaded.
        TvButton(
            text = stringResource(R.string.tv_trailer),
            primary = false,
            onClick = { item?.let { openTvTrailer(ctx, it.name) } },
        )
    }
}
