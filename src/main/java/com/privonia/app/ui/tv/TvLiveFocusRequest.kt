/*
 * Function object that moves focus to the channel focus requester when invoked.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester

internal class TvLiveFocusRequest(
    private val itemScope: LazyItemScope,
    private val channelFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // runCatching swallows any exception that requestFocus throws, so a failed request does
        // nothing.
        runCatching { channelFocus.requestFocus() }
    }
}
