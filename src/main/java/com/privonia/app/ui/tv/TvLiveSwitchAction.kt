/*
 * Click action for a channel row. It switches playback to the channel through the view model,
 * closes the list, sets the info flag and moves focus back to the root requester.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.privonia.app.ui.player.PlayerViewModel
import com.privonia.domain.model.Channel

private class TvLiveSwitchAction(
    private val viewModel: PlayerViewModel,
    private val channel: Channel,
    private val itemScope: LazyItemScope,
    private val listOpen: MutableState<Boolean>,
    private val showInfo: MutableState<Boolean>,
    private val rootFocus: FocusRequester
) : Function0<Unit> {
    override fun invoke() {
        viewModel.switchTo(channel)
        listOpen.value = false
        showInfo.value = true
        // Any failure from requestFocus is swallowed, so the switch and both state changes above
        // still stand.
        runCatching { rootFocus.requestFocus() }
    }
}
