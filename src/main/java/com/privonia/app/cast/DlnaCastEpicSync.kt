package com.privonia.app.cast

import android.util.Log
import com.privonia.domain.model.NowPlaying
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Observador del contenido con EpicTV: vigila qué reproduce ahora el móvil vía
 * `NowPlaying` y, al cambiar, le pide a la caja el contenido nuevo desde la
 * posición 0. En cada sondeo lee el estado de la caja. Sale cuando el scope
 * deja de estar activo o se deja de castear a [device].
 */
internal suspend fun DlnaCast.syncEpic(
    scope: CoroutineScope,
    now: NowPlaying,
    device: CastDevice,
    base: String,
) {
    var lastNow = now
    while (scope.isActive && _castingTo.value == device) {
        delay(1_500)
        // A null status skips the position and duration update, but the content check still runs.
        val st = EpicSender.status(base)
        if (st != null) {
            // Toma la posición de la caja cuando ha pasado el bloqueo de
            // sondeo y está lista; la duración solo si es positiva.
            val settled = System.currentTimeMillis() >= pollAfter
            if (settled && st.optBoolean("ready")) {
                // A missing positionMs keeps the previous position.
                epicTvPos = st.optLong("positionMs", epicTvPos)
            }
            val srvDur = st.optLong("durationMs", 0L)
            // A zero or missing duration never overwrites a known one.
            if (srvDur > 0) epicTvDur = srvDur
        }
        val cur = NowPlaying.current
        // A null current item keeps the box on the previous content.
        if (cur != null && cur != lastNow) {
            Log.i("DlnaCast", "EpicTV: cambio de contenido → $cur")
            // Reinicia la posición y bloquea el sondeo 4 s mientras la caja
            // carga el contenido nuevo.
            epicTvPos = 0L
            pollAfter = System.currentTimeMillis() + 4_000
            // New content always starts at 0, not at the phone's position.
            val body = epicBody(cur, 0L)
            EpicSender.play(base, body)
            epicHold(cur, 0L)
            lastNow = cur
        }
    }
}
