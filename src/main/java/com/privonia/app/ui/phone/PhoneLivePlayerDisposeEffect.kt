/*
 * Compose dispose result that shows the system bars again when the effect leaves composition.
 */
package com.privonia.app.ui.phone

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class PhoneLivePlayerDisposeEffect(
    private val windowController: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        // A null controller makes disposal a no-op.
        windowController?.show(WindowInsetsCompat.Type.systemBars())
    }
}
