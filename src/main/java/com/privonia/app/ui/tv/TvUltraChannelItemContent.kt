/*
 * Renders the channel row at a given index of a lazy list, and marks it selected when its id
 * matches the id in current. Only the row whose id equals target gets the shared channelFocus
 * requester. That row also passes channelFocusReady to ChannelFocusReadyEffect inside a
 * DisposableEffect once it is composed. Selecting or opening a row goes through remembered
 * ChannelSelectAction and ChannelOpenAction objects built for that channel.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.privonia.domain.model.Channel

internal class TvUltraChannelItemContent(
    private val items: List<Channel>,
    private val target: String?,
    private val channelFocus: FocusRequester,
    private val lastChannelId: MutableState<String?>,
    private val onOpenChannel: (Channel) -> Unit,
    private val channelFocusReady: MutableState<Boolean>,
    private val current: State<Channel?>,
    private val focusedChannel: MutableState<Channel?>,
) {
    @Composable
    fun Content(scopeChannel: LazyItemScope, it: Int) {
            // The index must lie within items, otherwise items[it] throws
            // IndexOutOfBoundsException.
            val ch = items[it]
            if (ch.id == target) {
                // Keyed on Unit, the effect starts once when the target row enters composition and
                // is disposed when the row leaves, not on each recomposition.
                DisposableEffect(Unit) {
                    ChannelFocusReadyEffect(channelFocusReady)
                }
            }
            // Reading current here makes a change of the current channel recompose this row; a
            // null value marks no row selected.
            val cur = current.value
            // The remember keys rebuild the select and open actions only when the channel,
            // lastChannelId or onOpenChannel change.
            TvChannelItem(
                channel = ch, isSelected = cur?.id == ch.id,
                modifier = if (ch.id == target) Modifier.focusRequester(channelFocus) else Modifier,
                onSelect = remember(ch, lastChannelId) { ChannelSelectAction(ch, focusedChannel, lastChannelId) },
                onOpen = remember(onOpenChannel, ch) { ChannelOpenAction(onOpenChannel, ch) },
            )
        }
}
