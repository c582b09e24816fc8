/*
 * Click handler object that asks the view model to play its fixed channel when invoked.
 */
package com.privonia.app.ui.phone

import com.privonia.app.ui.home.HomeViewModel
import com.privonia.domain.model.Channel

internal class ChannelPlayAction(
    private val viewModel: HomeViewModel,
    private val channel: Channel,
) : () -> Unit {

    override fun invoke() {
        viewModel.play(channel)
    }
}
