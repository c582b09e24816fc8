package com.privonia.app.ui.common

import android.app.Activity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// Reproductores activos: las barras del sistema solo vuelven cuando se cierra el último.
private var activePlayers = 0

/** Relleno para no quedar bajo el notch ni las barras del sistema. */
fun Modifier.playerSafeArea(): Modifier = composed {
    windowInsetsPadding(WindowInsets.displayCutout.union(WindowInsets.systemBars))
}

/** Oculta las barras del sistema mientras el reproductor está en pantalla. */
@Composable
fun PlayerFullscreen() {
    val view = LocalView.current
    // Keyed on Unit, so the bars are hidden once on entering composition and the count is undone
    // on dispose.
    DisposableEffect(Unit) {
        activePlayers++
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars reappear briefly on an edge swipe and then hide again.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        onDispose {
            // Only the last player to close brings the bars back, so closing one while another is
            // still shown keeps fullscreen.
            activePlayers--
            if (activePlayers == 0) controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
