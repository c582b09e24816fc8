/*
 * Bundles a channel group and its channels with hover, focus and open/favourite states, a keyboard
 * controller, two focus requesters and a switch callback. When invoked as a LazyListScope builder,
 * it hands all of them plus that scope to buildChannelList.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.privonia.app.ui.common.ChannelGroup
import com.privonia.domain.model.Channel

class TvLiveListContent(
    private val group: ChannelGroup,
    private val list: List<Channel>,
    private val state: MutableState<Channel>,
    private val controller: SoftwareKeyboardController?,
    private val requester: FocusRequester,
    private val state1: MutableState<Channel>,
    private val function: (Channel) -> Unit,
    private val state2: MutableState<Boolean>,
    private val state3: State<Boolean>,
    private val state4: MutableState<FocusRequester>
) : Function1<LazyListScope, Unit> {
    override fun invoke(tvLiveChannelList: LazyListScope) {
        // The positional fields map onto named roles here: state is the hovered channel and state1
        // the focused one. state2 is whether the list is open, state3 the favourite flag and
        // state4 the root focus holder.
        buildChannelList(
            group = group,
            list = list,
            hoveredChannel = state,
            keyboardController = controller,
            searchRequester = requester,
            focusedChannel = state1,
            switchTo = function,
            listOpen = state2,
            favorite = state3,
            rootFocus = state4,
            scope = tvLiveChannelList
        )
    }
}
