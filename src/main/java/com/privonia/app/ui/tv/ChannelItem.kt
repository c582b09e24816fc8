/*
 * Draws one channel row of a lazy list through TvChannelItem. The row whose id equals target
 * carries channelFocus and, while composed, holds channelFocusReadyDelegate at true. A row is
 * marked current when the current state holds a channel with the same id. Focusing a row records
 * it in focusedChannelDelegate and its id in lastChannelIdDelegate, and clicking it calls
 * onOpenChannel.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.privonia.domain.model.Channel

private class ChannelItem(
    private val items: List<Channel>,
    private val target: String,
    private val channelFocus: FocusRequester,
    private val lastChannelIdDelegate: MutableState<String?>,
    private val onOpenChannel: (Channel) -> Unit,
    private val channelFocusReadyDelegate: MutableState<Boolean>,
    private val current: State<Channel?>,
    private val focusedChannelDelegate: MutableState<Channel?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]

        if (channel.id == target) {
            // This uses the same Unit-keyed pattern: the flag is set on entering composition and
            // cleared when the target row leaves it.
            DisposableEffect(Unit) {
                channelFocusReadyDelegate.value = true
                onDispose { channelFocusReadyDelegate.value = false }
            }
        }

        // Reading current through the delegate here makes each row recompose when the current
        // channel changes.
        val cur by current

        val isCurrent = cur?.id == channel.id

        val m =
            if (channel.id == target) {
                Modifier.focusRequester(channelFocus)
            } else {
                Modifier
            }

        TvChannelItem(
            channel = channel,
            isCurrent = isCurrent,
            modifier = m,
            onFocused = {
                focusedChannelDelegate.value = channel
                lastChannelIdDelegate.value = channel.id
            },
            onClick = { onOpenChannel(channel) },
        )
    }
}
