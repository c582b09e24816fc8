package com.privonia.app.cast

import kotlinx.coroutines.delay

/** Ajusta el volumen del vídeo en la tele. */
suspend fun epicRemoteSetVolume(base: String, value: Float) {
    // Cancelling within these 250 ms drops the volume change entirely.
    delay(250)
    EpicSender.control(base, "volume", value)
}
