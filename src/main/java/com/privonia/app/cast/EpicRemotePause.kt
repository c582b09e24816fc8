package com.privonia.app.cast

/** Pausa el vídeo en la tele. */
suspend fun epicRemotePause(base: String) {
    // Same call as resume; only the command string differs.
    EpicSender.control(base, "pause")
}
