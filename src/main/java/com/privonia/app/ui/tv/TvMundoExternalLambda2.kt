/*
 * Builds a LazyListScope content block for one channel group by handing its group, focus flags,
 * keyboard controller, focus requester, search flag, open callback, focused channel, current
 * channel id and query to tvMundoLazyList.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.domain.model.Channel

internal class TvMundoExternalLambda2(
  private val group: ChannelGroup,
  private val channelFocusReady: MutableState<Boolean>,
  private val groupFocusReady: State<Boolean>,
  private val keyboard: SoftwareKeyboardController?,
  private val channelFocus: FocusRequester,
  private val searchFocused: MutableState<Boolean>,
  private val onOpenChannel: (String) -> Unit,
  private val focusedChannel: MutableState<Channel?>,
  private val currentChannelId: State<String?>,
  private val query: MutableState<String>,
) : Function1<LazyListScope, Unit> {
  /**
   * The list scope that Compose supplies is passed last; everything else is fixed at construction,
   * so each invocation works on the same state objects.
   */
  override fun invoke(listScope: LazyListScope): Unit =
      tvMundoLazyList(group, channelFocusReady, groupFocusReady, keyboard, channelFocus, searchFocused,
          onOpenChannel, focusedChannel, currentChannelId, query, listScope)
}
