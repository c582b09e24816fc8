package com.privonia.domain.port

/**
 * Il player controllato a distanza: riceve i comandi di riproduzione
 * al posto del motore locale.
 */
interface RemoteTarget {
    fun resume()
    fun pause()
    fun seekTo(positionMs: Long)
    /**
     * Optional: the default ignores volume, so targets may skip it.
     */
    fun setVolume(value: Float) {}
}
