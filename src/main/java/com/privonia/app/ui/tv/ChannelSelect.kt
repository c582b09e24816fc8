/*
 * Focus handler that records the captured channel in the shared screen state.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import com.privonia.domain.model.Channel

/** Remembers the focused channel and its id. */
internal class ChannelSelect(
    val ch: Channel,
    val focusedChannel: MutableState<Channel>,
    val lastChannelId: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Both states are written from the same captured channel, so after this call they name the
        // same channel.
        setFocusedChannel(focusedChannel, ch)
        setLastChannelId(lastChannelId, ch.id)
    }
}
