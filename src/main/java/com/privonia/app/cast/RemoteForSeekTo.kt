package com.privonia.app.cast

import android.util.Log
import kotlinx.coroutines.delay

/** Salta a una posición arbitraria del vídeo que está en la tele. */
suspend fun DlnaCast.remoteForSeekTo(positionMs: Long, device: CastDevice) {
    delay(700)
    Log.i("DlnaCast", "seek remoto a ${positionMs / 1000} s")
    holdLocal(castUrl, positionMs)
    // Seek restarts the cast of the current URL at positionMs.
    cast(device, castUrl, castTitle, positionMs, castAudio)
}
