package com.privonia.app.cast

/** Pausa el vídeo en el dispositivo receptor. */
fun DlnaCast.remoteForPauseSoap(device: CastDevice) {
    // Failures are swallowed, so callers cannot tell whether the pause happened.
    runCatching { soap(device, "Pause", "") }
}
