package com.privonia.app.cast

import com.privonia.domain.port.RemoteTarget
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [RemoteTarget] que hace de mando del dispositivo de cast: las órdenes de
 * reproducción se envían al [device] (por su castHost o por SOAP UPnP) y la
 * duración se lee del [DlnaCast.player] local.
 */
internal class DlnaRemoteTarget(
    private val device: CastDevice,
    private val cast: DlnaCast,
) : RemoteTarget {

    // Play/pausa/volumen/seek van dirigidos al dispositivo que estamos mandando
    // ahora (device).

    override fun pause() {
        // Dispositivo con castHost: la pausa va por su propio canal.
        if (device.castHost != null) {
            // Devices with a castHost return right after this, so the Samsung and SOAP branches
            // never run for them.
            cast.scope.launch {
                cast.pauseCastHost()
            }
            return
        }
        cast.scope.launch {
            // Samsung TVs get a key press and are checked first, even when they also expose
            // AVTransport URLs.
            if (device.isSamsungTV) {
                cast.samsungKey(device, "KEY_PAUSE")
            } else if (device.renderingUrl?.isNotEmpty() == true && device.avTransportUrl?.isNotEmpty() == true) {
                // A failed SOAP call is swallowed, so a pause the TV rejects leaves no error in
                // cast.scope.
                runCatching {
                    cast.soap(
                        device.avTransportUrl,
                        "urn:schemas-upnp-org:service:AVTransport:1",
                        "Pause",
                        "",
                    )
                }
            }
        }
    }

    override fun resume() {
        // Dispositivo con castHost: la reanudación va por su propio canal.
        if (device.castHost != null) {
            cast.scope.launch {
                cast.resumeCastHost()
            }
            return
        }
        cast.scope.launch {
            if (device.isSamsungTV) {
                cast.samsungKey(device, "KEY_PLAY")
            } else if (device.renderingUrl?.isNotEmpty() == true && device.avTransportUrl?.isNotEmpty() == true) {
                runCatching {
                    // UPnP AVTransport Play requires a Speed argument; 1 means normal speed.
                    cast.soap(
                        device.avTransportUrl,
                        "urn:schemas-upnp-org:service:AVTransport:1",
                        "Play",
                        "<Speed>1</Speed>",
                    )
                }
            }
        }
    }

    override fun setVolume(value: Float) {
        if (device.castHost != null) {
            // No 250 ms wait here, so each value is sent unless the next call cancels it first.
            cast.volumeJob?.cancel()
            cast.volumeJob = cast.scope.launch {
                cast.setVolumeCastHost(value)
            }
            return
        }
        // Without a renderingUrl the volume change is silently dropped.
        val renderingUrl = device.renderingUrl ?: return
        // Cada llamada cancela el job de volumen anterior antes de crear el
        // nuevo; con la espera de 250 ms solo el último valor llega al
        // dispositivo.
        cast.volumeJob?.cancel()
        cast.volumeJob = cast.scope.launch {
            delay(250)
            // Truncates: 0.375f becomes 37, and 0.999f becomes 99.
            val percent = (value * 100).toInt()
            runCatching {
                cast.soap(
                    renderingUrl,
                    "urn:schemas-upnp-org:service:RenderingControl:1",
                    "SetVolume",
                    "<Channel>Master</Channel><DesiredVolume>$percent</DesiredVolume>",
                )
            }
        }
    }

    override fun seekTo(positionMs: Long) {
        val duration = cast.player.progress.value.durationMs
        // Unknown or zero duration ignores the seek without touching any cast state.
        if (duration <= 0L) return
        // Reubica la posición base y bloquea el sondeo del TV durante 6 s
        // mientras se hace el seek.
        cast.castStartMs = positionMs
        // Zeroing this makes castStartMs + tvElapsedMs equal the new position until polling
        // resumes.
        cast.tvElapsedMs = 0L
        cast.pollAfter = System.currentTimeMillis() + 6000
        // Cancelar el seekJob previo antes de crear uno nuevo.
        cast.seekJob?.cancel()
        cast.seekJob = cast.scope.launch {
            cast.seekCast(positionMs, device)
        }
    }
}
