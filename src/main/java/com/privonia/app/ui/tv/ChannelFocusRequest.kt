package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester

/** Moves focus to the channel list, ignoring failures when it is not attached yet. */
internal class ChannelFocusRequest(val itemScope: LazyItemScope, val channelFocus: FocusRequester) : () -> Unit {

    override fun invoke() {
        // requestFocus throws while the requester is unattached; runCatching drops that failure
        // silently.
        itemScope.runCatching { channelFocus.requestFocus() }
    }
}
