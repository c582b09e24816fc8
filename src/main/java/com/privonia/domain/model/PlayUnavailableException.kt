package com.privonia.domain.model

/**
 * Señal de dominio: una API de reproducción no autorizó el play.
 */
class PlayUnavailableException(message: String, cause: Throwable? = null) : Exception(message, cause)
