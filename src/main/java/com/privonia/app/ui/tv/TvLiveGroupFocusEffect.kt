/*
 * Serves as a DisposableEffect body that marks group focus as ready while the effect is active,
 * and shares that flag through the given MutableState.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class TvLiveGroupFocusEffect(private val groupFocusReady: MutableState<Boolean>) :
    (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        groupFocusReady.value = true
        return object : DisposableEffectResult {
            override fun dispose() {
                // The flag is cleared on dispose so it does not stay true once the effect leaves
                // composition.
                groupFocusReady.value = false
            }
        }
    }
}
