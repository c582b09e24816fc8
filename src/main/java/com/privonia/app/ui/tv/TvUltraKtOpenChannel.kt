/*
 * Click action that passes the captured channel's id to onOpenChannel.
 */
package com.privonia.app.ui.tv

import com.privonia.domain.model.Channel

internal class TvUltraKtOpenChannel(
    internal val onOpenChannel: (String) -> Unit,
    internal val channel: Channel
) : Function0<Unit> {
    override fun invoke() {
        onOpenChannel(channel.id)
    }
}
