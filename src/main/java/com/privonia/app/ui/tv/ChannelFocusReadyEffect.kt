package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** Marks the channel list as ready for focus while it is in composition. */
internal class ChannelFocusReadyEffect(val channelFocusReady: MutableState<Boolean>) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        // Set on entering composition, so the flag is true exactly while the effect is active.
        setChannelFocusReady(channelFocusReady, true)
        // The returned handle undoes the set above.
        return ChannelFocusReadyDispose(channelFocusReady)
    }
}
