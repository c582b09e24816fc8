package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** Marks the group list as ready for focus while it is in composition. */
internal class GroupFocusReadyEffect(val groupFocusReady: MutableState<Boolean>) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        // Set on entering composition, so the flag is true exactly while the effect is active.
        setGroupFocusReady(groupFocusReady, true)
        // The returned handle undoes the set above.
        return GroupFocusReadyDispose(groupFocusReady)
    }
}
