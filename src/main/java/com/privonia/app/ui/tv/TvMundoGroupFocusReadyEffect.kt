/*
 * Acts as a DisposableEffect body for the group focus flag: setGroupFocusReady receives true when
 * Compose runs it, and false from the returned dispose when the effect leaves composition or
 * restarts.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class TvMundoGroupFocusReadyEffect(
  private val groupFocusReady: MutableState<Boolean>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
  override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
    setGroupFocusReady(groupFocusReady, true)
    return object : DisposableEffectResult {
        override fun dispose() {
          setGroupFocusReady(groupFocusReady, false)
        }
      }
  }
}
