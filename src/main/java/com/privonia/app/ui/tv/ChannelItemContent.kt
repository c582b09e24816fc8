/*
 * Renders one row of a lazy channel list from its index and passes it to TvChannelItem. The row
 * whose id equals target carries channelFocus and keeps channelFocusReady true while composed, so
 * callers can tell when that requester has a row attached. Focusing any row records it in
 * focusedChannel and lastChannelId.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.privonia.domain.model.Channel

private class ChannelItemContent(
    private val items: List<Channel>,
    private val target: String,
    private val channelFocus: FocusRequester,
    private val lastChannelId: MutableState<String?>,
    private val onOpenChannel: (Channel) -> Unit,
    private val channelFocusReady: MutableState<Boolean>,
    private val current: State<Channel?>,
    private val focusedChannel: MutableState<Channel?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        val isTarget = c.id == target
        // El canal objetivo avisa cuando ya puede recibir el foco.
        if (isTarget) DisposableEffect(Unit) {
            channelFocusReady.value = true
            // The flag drops back to false when the row leaves composition, for example when
            // scrolled out, so it tracks whether the requester is attached.
            onDispose { channelFocusReady.value = false }
        }
        TvChannelItem(
            channel = c,
            isPlaying = current.value?.id == c.id,
            modifier = if (isTarget) Modifier.focusRequester(channelFocus) else Modifier,
            onFocus = {
                focusedChannel.value = c
                lastChannelId.value = c.id
            },
            onClick = { onOpenChannel(c) },
        )
    }
}
