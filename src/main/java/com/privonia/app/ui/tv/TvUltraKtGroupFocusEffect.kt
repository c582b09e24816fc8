/*
 * Disposable effect body that sets groupFocusReady to true when the effect starts. The
 * TvUltraKtGroupFocusDispose it returns resets the flag, so it stays true only while the effect is
 * active.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class TvUltraKtGroupFocusEffect(
    internal val groupFocusReady: MutableState<Boolean>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        groupFocusReady.value = true
        return TvUltraKtGroupFocusDispose(groupFocusReady)
    }
}
