/*
 * Turns one VOD section into a TV poster row of at most 30 posters, and writes the row's focus and
 * open events into the screen's shared state: preview channel, focus key and hero.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.privonia.app.ui.home.HomeViewModel
import com.privonia.data.seed.VodSection
import com.privonia.domain.model.Channel

// Content rows: horizontal poster lazy row, at most 30 posters per section.
@Composable
internal fun LazyItemScope.TvContentSectionRow(
    section: VodSection,
    req: FocusRequester?, firstFocus: FocusRequester,
    focusKey: MutableState<String?>, viewModel: HomeViewModel,
    onOpenDetail: (String) -> Unit,
    previewChannel: MutableState<Channel?>,
    hero: MutableState<TvHeroInfo?>
) {
    // req becomes the row's entry focus and firstFocus its restore requester. On focus, the key is
    // stored as "title/contentId" (section "Movies", id "42" gives "Movies/42"), the form
    // TvPosterRow compares against. Opening clears the preview and stops preview playback before
    // navigating.
    TvPosterRow(
        title = section.title,
        items = section.items.take(30),
        firstFocus = req,
        focusKey = focusKey.value,
        restore = firstFocus,
        onFocused = { v ->
            previewChannel.value = null
            focusKey.value = "${section.title}/${v.contentId}"
            hero.value = v.toHero()
        },
        onOpen = { v -> previewChannel.value = null; viewModel.stopPreview(); onOpenDetail(v.contentId) }
    )
}
