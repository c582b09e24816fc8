package com.privonia.app.cast

import android.util.Log
import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.StreamInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Sigue qué stream, pista de audio y subtítulo reproduce el móvil y, al
 * cambiar, re-envía el stream nuevo al mismo TV en la posición calculada.
 * Sale cuando el scope deja de estar activo o se deja de castear a [device].
 */
internal suspend fun DlnaCast.syncStream(
    scope: CoroutineScope,
    stream: StreamInfo,
    audio: Int,
    device: CastDevice,
    baseTitle: String?,
) {
    var last = stream.playlistUrl
    var lastAudio = audio
    var lastSub = castSubtitle
    // Also ends when casting stops or moves to another device.
    while (scope.isActive && _castingTo.value == device) {
        delay(1_500)
        if (System.currentTimeMillis() >= pollAfter) {
            val pos = tvPositionMs(device)
            // A zero position from the TV keeps the last known elapsed time.
            if (pos > 0) tvElapsedMs = pos
        }
        val cur = player.currentStream()
        val curUrl = cur?.playlistUrl
        // With no current stream, nothing is compared and the last values are kept.
        if (curUrl != null) {
            val curAudio = player.muxAudioIndex()
            val curSub = selectedSubtitleUrl()
            if (curUrl != last || curAudio != lastAudio || curSub != lastSub) {
                // Posición a la que reubicar la tele en el stream destino. Si el
                // actual ya es el de la TV (solo cambió audio o subtítulo) es
                // desde donde venía; si es otro stream, la posición del VOD local.
                val seekTo = if (curUrl == last) castStartMs + tvElapsedMs else vodPositionMs()
                Log.i("DlnaCast", "cambio de stream/audio: re-envío a la TV (desde ${seekTo / 1000} s, audio $curAudio)")
                castStartMs = seekTo
                tvElapsedMs = 0
                castUrl = curUrl
                castAudio = curAudio
                // The subtitle is read again here, while lastSub keeps the curSub read above.
                castSubtitle = selectedSubtitleUrl()
                val epNum = player.currentStream()?.episodeNumber ?: 0
                // Only episodes rewrite the title; otherwise the previous castTitle is reused.
                if (baseTitle != null && epNum > 0) {
                    castTitle = AppLanguage.str(R.string.player_episode_title_fmt, baseTitle, epNum)
                }
                holdLocal(curUrl, seekTo)
                cast(device, curUrl, castTitle, seekTo, curAudio)
                last = curUrl
                lastAudio = curAudio
                lastSub = curSub
            }
        }
    }
}
