/*
 * Opens a channel by passing its id, not the Channel, to onOpenChannel.
 */
package com.privonia.app.ui.tv

import com.privonia.domain.model.Channel

internal class TvMundoOpenChannel(
  private val onOpenChannel: (String) -> Unit,
  private val channel: Channel,
) : () -> Unit {
  override fun invoke(): Unit = onOpenChannel(channel.id)
}
