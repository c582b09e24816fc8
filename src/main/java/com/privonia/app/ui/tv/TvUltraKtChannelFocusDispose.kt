/*
 * Cleanup for the channel focus effect: on disposal, it sets channelFocusReady back to false.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class TvUltraKtChannelFocusDispose(
    internal val channelFocusReady: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        channelFocusReady.value = false
    }
}
