package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the group focus-ready flag when the effect leaves composition. */
class GroupFocusReadyDispose(val groupFocusReady: MutableState<Boolean>) : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition or restarts, resetting the flag.
     */
    override fun dispose() {
        setGroupFocusReady(groupFocusReady, false)
    }
}
