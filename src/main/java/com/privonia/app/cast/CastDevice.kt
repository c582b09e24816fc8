package com.privonia.app.cast

/**
 * Un televisor al que se puede enviar: un MediaRenderer DLNA (URL de AVTransport y, si la
 * ofrece, de RenderingControl), un receptor EpicTV ([epicBase] = `http://ip:puerto`) o un
 * dispositivo Cast ([castHost] = IP). Los dos últimos no usan [avTransportUrl] ("").
 */
data class CastDevice(
    val name: String,
    val avTransportUrl: String,
    val renderingControlUrl: String? = null,
    val epicBase: String? = null,
    val castHost: String? = null,
    val isSamsungTV: Boolean = false,
) {
    /** La URL de control de RenderingControl (volumen). */
    val renderingUrl: String? get() = renderingControlUrl
}
