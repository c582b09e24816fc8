/*
 * Builds each row of the player's channel list from the channel at the given index. A row that
 * matches the channel now playing is highlighted and receives the list focus requester. Each row
 * gets a click action built from the player view model, the list and info visibility states and
 * the root focus requester. The playing channel is read from shared state, so a channel change
 * recomposes the rows and moves both the highlight and the requester.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.privonia.app.ui.player.PlayerViewModel

internal class TvLivePlayerChannelItem(
    private val items: List<com.privonia.domain.model.Channel>,
    private val listFocus: FocusRequester,
    private val viewModel: PlayerViewModel,
    private val channelState: State<com.privonia.domain.model.Channel?>,
    private val listOpenState: MutableState<Boolean>,
    private val showInfoState: MutableState<Boolean>,
    private val rootFocus: FocusRequester,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(thisItem: LazyItemScope, index: Int) {
        val ch = items[index]
        val playerChannel = channelState.value
        // Only the channel currently playing receives the list focus requester
        val mod = if (ch.id == playerChannel?.id) Modifier.focusRequester(listFocus) else Modifier
        val onFocus = remember { TvLiveFocusNoop }
        // The action is keyed on viewModel, ch and the item scope, so a slot that shows a
        // different channel gets a new action instead of a stale one.
        val onClick = remember(viewModel, ch, thisItem) {
            TvLiveChannelClickAction(
                viewModel,
                ch,
                thisItem,
                listOpenState,
                showInfoState,
                rootFocus,
            )
        }
        TvChannelItem(
            channel = ch,
            isFocused = ch.id == playerChannel?.id,
            focusModifier = mod,
            onFocusChanged = onFocus,
            onClick = onClick,
        )
    }
}
