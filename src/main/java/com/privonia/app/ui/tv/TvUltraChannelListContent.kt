/*
 * Wraps the channel list's captured states, keyboard, focus requester and open callback as a
 * function object that takes a LazyListScope, so it can be passed where list content is expected.
 * Each call hands every field to channelListContent.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.privonia.app.ui.common.ChannelGroup

class TvUltraChannelListContent(
    val group: ChannelGroup,
    val query: MutableState<*>,
    val channels: State<*>,
    val keyboard: SoftwareKeyboardController?,
    val channelFocus: FocusRequester,
    val channelFocusReady: MutableState<*>,
    val onOpenChannel: Function1<String, Unit>,
    val focusedChannel: MutableState<*>,
    val focusState: State<*>,
    val lastChannelId: MutableState<*>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The arguments follow channelListContent's parameter order, and the scope goes last.
        channelListContent(group, query, channels, keyboard, channelFocus, channelFocusReady, onOpenChannel, focusedChannel, focusState, lastChannelId, scope)
    }
}
