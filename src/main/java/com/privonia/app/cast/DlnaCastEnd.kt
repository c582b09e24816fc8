package com.privonia.app.cast

/** Останавливает показ EpicCast и освобождает локальный ресурс. */
internal suspend fun DlnaCast.stopAndRelease(base: String) {
    // If the stop request throws, releaseLocal is never reached.
    EpicSender.control(base, "stop")
    releaseLocal(epicTvPos)
}
