/*
 * Packages a channel and the home view model as a no-argument callback that forwards the channel
 * to play.
 */
package com.privonia.app.ui.phone

import com.privonia.app.ui.home.HomeViewModel
import com.privonia.domain.model.Channel

// Starts playback of the clicked channel.
class ChannelClick(private val viewModel: HomeViewModel, private val channel: Channel) : () -> Unit
{
    override fun invoke()
    {
        this.viewModel.play(this.channel)
    }
}
