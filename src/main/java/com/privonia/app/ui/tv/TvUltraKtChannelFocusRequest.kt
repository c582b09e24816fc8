package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester

/**
 * Action that moves focus into the channel list through its shared requester.
 */
internal class TvUltraKtChannelFocusRequest(
    internal val itemScope: LazyItemScope,
    internal val channelFocus: FocusRequester
) : Function0<Unit> {
    override fun invoke() {
        // The requester may not be attached yet; such a failure is ignored.
        runCatching { channelFocus.requestFocus() }
    }
}
