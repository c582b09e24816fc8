/*
 * Renders one channel row of a lazy list, as an item function called with the row's index into
 * items. The row whose id equals target carries channelFocus and holds channelFocusReadyDelegate
 * true while composed, so other code can check that the requester is attached before asking for
 * focus. Selecting a row stores the channel in focusedChannelDelegate and its id in
 * lastChannelIdDelegate, and playing hands it to onOpenChannel. The highlight comes from
 * currentDelegate, compared by id.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.privonia.domain.model.Channel

private class TvMundoScreenChannelItem(
    private val items: List<Channel>,
    private val target: String,
    private val channelFocus: FocusRequester,
    private val lastChannelIdDelegate: MutableState<String?>,
    private val onOpenChannel: (Channel) -> Unit,
    private val channelFocusReadyDelegate: MutableState<Boolean>,
    private val currentDelegate: androidx.compose.runtime.State<com.privonia.domain.model.Channel?>,
    private val focusedChannelDelegate: MutableState<com.privonia.domain.model.Channel?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        // i must be a valid index of items, or the lookup throws.
        val c = items[i]
        if (c.id == target) {
            // Marks the target channel's focus target as attached while it is composed.
            DisposableEffect(Unit) {
                channelFocusReadyDelegate.value = true
                // The flag resets when the row leaves composition, for example when it is scrolled
                // out of view.
                onDispose { channelFocusReadyDelegate.value = false }
            }
        }
        TvChannelItem(
            channel = c,
            selected = currentDelegate.value?.id == c.id,
            modifier = if (c.id == target) {
                Modifier.focusRequester(channelFocus)
            } else {
                Modifier
            },
            onSelect = {
                focusedChannelDelegate.value = c
                lastChannelIdDelegate.value = c.id
            },
            onPlay = { onOpenChannel(c) }
        )
    }
}
