/*
 * Click handler that passes the id of the bound channel to onOpenChannel.
 */
package com.privonia.app.ui.tv

internal class TvLiveOpenChannel(
    private val onOpenChannel: (String) -> Unit,
    private val ch: com.privonia.domain.model.Channel,
) : () -> Unit {
    override fun invoke() {
        onOpenChannel(ch.id)
    }
}
