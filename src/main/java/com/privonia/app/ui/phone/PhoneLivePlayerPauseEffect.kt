/*
 * Supplies the result a lifecycle resume/pause effect must return; its pause-or-dispose callback
 * does no work, so pausing or disposal changes nothing.
 */
package com.privonia.app.ui.phone

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PhoneLivePlayerPauseEffect(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}
