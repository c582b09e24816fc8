package com.privonia.app.cast

import kotlinx.coroutines.delay

/** Salta a una posición en la tele. */
suspend fun epicRemoteSeekTo(base: String, positionMs: Long) {
    // Cancelling during this 400 ms wait means no seek is sent.
    delay(400)
    EpicSender.control(base, "seek", positionMs)
}
