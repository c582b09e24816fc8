/*
 * Renders the TV home screen's live-channel row as a lazy-list item. Focusing a channel writes the
 * preview, focus-key and hero states, which the recents row also writes; selecting one passes its
 * id to onOpenChannel.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.privonia.app.R
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.Channel

internal class TvLiveItemContent(
    private val liveChannels: List<Channel>,
    private val req: FocusRequester?,
    private val firstFocus: FocusRequester,
    private val focusKey: MutableState<String?>,
    private val onOpenChannel: (String) -> Unit,
    private val groups: State<List<ChannelGroup>>,
    private val previewChannel: MutableState<Channel?>,
    private val hero: MutableState<TvHeroInfo?>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The row title uses the first group's name, so groups must be non-empty here; first()
        // throws on an empty list.
        val g = groups.value
        TvLiveRow(
            stringResource(R.string.tv_live_group, g.first().name),
            liveChannels,
            req,
            focusKey.value,
            firstFocus,
            { ch ->
                previewChannel.value = ch
                // The live/ prefix keeps these keys apart from the recents row's rec/ keys;
                // channel id 7 gives live/7.
                focusKey.value = "live/${ch.id}"
                hero.value = TvHeroInfo(
                    ch.name,
                    AppLanguage.str(R.string.tv_live_channel_hint),
                    "",
                    null,
                )
            },
            { onOpenChannel(it.id) },
        )
    }
}
