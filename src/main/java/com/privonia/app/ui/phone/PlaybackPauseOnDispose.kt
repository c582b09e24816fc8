package com.privonia.app.ui.phone

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Pauses playback when the effect is disposed, unless the screen is switching to live fullscreen.
 */
private class PlaybackPauseOnDispose(
    private val playback: PhonePlaybackViewModel,
    private val goingLiveFullscreen: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Read at dispose time, so setting the flag before leaving keeps playback running into
        // fullscreen.
        if (!goingLiveFullscreen.value) {
            playback.pause()
        }
    }
}
