/*
 * Records a channel as the focused one. The channel object goes into focusedChannel and its id
 * into lastChannelId, and both are written in one call.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import com.privonia.domain.model.Channel

internal class TvUltraKtChannelFocusSelect(
    internal val channel: Channel,
    internal val focusedChannel: MutableState<Channel>,
    internal val lastChannelId: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        focusedChannel.value = channel
        lastChannelId.value = channel.id
    }
}
