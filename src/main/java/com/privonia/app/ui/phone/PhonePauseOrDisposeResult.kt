/*
 * Gives a resume/pause lifecycle effect a pause-or-dispose result, so that nothing runs when the
 * effect pauses or leaves composition.
 */
package com.privonia.app.ui.phone

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class PhonePauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to do on pause or dispose.
    }
}
