/*
 * Records a chosen channel in two states: setFocusedChannel receives the Channel itself, then
 * setLastChannelId receives only its id.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import com.privonia.domain.model.Channel

internal class TvMundoChannelSelect(
  private val channel: Channel,
  private val focusedChannel: MutableState<Channel?>,
  private val lastChannelId: MutableState<String?>,
) : () -> Unit {
  override fun invoke(): Unit {
    setFocusedChannel(focusedChannel, channel)
    setLastChannelId(lastChannelId, channel.id)
  }
}
