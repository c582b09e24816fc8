/*
 * Disposable effect body that sets channelFocusReady to true when the effect starts. The
 * TvUltraKtChannelFocusDispose it returns resets the flag, so it stays true only while the effect
 * is active.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class TvUltraKtChannelFocusEffect(
    internal val channelFocusReady: MutableState<Boolean>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        channelFocusReady.value = true
        return TvUltraKtChannelFocusDispose(channelFocusReady)
    }
}
