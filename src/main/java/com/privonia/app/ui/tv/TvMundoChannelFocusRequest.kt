/*
 * Requests focus on the channel FocusRequester; runCatching drops any exception, such as one
 * thrown while the requester is unattached.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester

internal class TvMundoChannelFocusRequest(
  private val itemScope: LazyItemScope,
  private val channelFocus: FocusRequester,
) : () -> Unit {
  override fun invoke(): Unit {
    runCatching { channelFocus.requestFocus() }
  }
}
