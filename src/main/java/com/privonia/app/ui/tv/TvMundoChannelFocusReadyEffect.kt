/*
 * Acts as a DisposableEffect body for the channel focus flag: when Compose runs it,
 * setChannelFocusReady receives true, and when the effect leaves composition or restarts, the
 * returned dispose passes false.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class TvMundoChannelFocusReadyEffect(
  private val channelFocusReady: MutableState<Boolean>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
  override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
    setChannelFocusReady(channelFocusReady, true)
    return object : DisposableEffectResult {
        override fun dispose() {
          setChannelFocusReady(channelFocusReady, false)
        }
      }
  }
}
