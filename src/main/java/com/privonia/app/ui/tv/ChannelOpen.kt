/*
 * Click handler that passes the captured channel's id to the open callback.
 */
package com.privonia.app.ui.tv

import com.privonia.domain.model.Channel

internal class ChannelOpen(val onOpenChannel: (String) -> Unit, val ch: Channel) : () -> Unit {

    override fun invoke() {
        onOpenChannel(ch.id)
    }
}
