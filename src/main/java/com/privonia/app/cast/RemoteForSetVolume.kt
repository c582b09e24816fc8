package com.privonia.app.cast

import kotlinx.coroutines.delay

/** Ajusta el volumen de la sesión Cast. */
suspend fun DlnaCast.remoteForSetVolume(value: Float) {
    delay(250)
    // No-op without a session, though the 250 ms wait still happens.
    castSession?.setVolume(value)
}
