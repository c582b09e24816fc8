package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the channel focus-ready flag when the effect leaves composition. */
class ChannelFocusReadyDispose(val channelFocusReady: MutableState<Boolean>) : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition or restarts, resetting the flag.
     */
    override fun dispose() {
        setChannelFocusReady(channelFocusReady, false)
    }
}
