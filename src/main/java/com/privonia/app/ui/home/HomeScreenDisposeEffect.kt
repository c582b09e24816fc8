package com.privonia.app.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Keeps the state holder rather than its value, so dispose sees the fullscreen flag as it is at
 * disposal.
 */
class HomeScreenDisposeEffect(
    private val controller: WindowInsetsControllerCompat?,
    private val liveFullscreen: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Restore the system bars if the live player was left in fullscreen.
        if (liveFullscreen.value) {
            // With a null controller nothing is shown.
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
