package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult

import com.privonia.app.ui.vod.VodPlayerViewModel

/**
 * Resets playback speed to 1x when the player leaves composition.
 */
class SpeedResetEffect(private val viewModel: VodPlayerViewModel) : DisposableEffectResult {
    /**
     * Runs on disposal, so a 2x speed from holding right does not outlast the player.
     */
    override fun dispose() {
        viewModel.setSpeed(1f)
    }
}
