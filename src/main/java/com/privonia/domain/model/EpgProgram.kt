package com.privonia.domain.model

/** Programa de la guía. startMs/endMs en epoch millis. */
data class EpgProgram(val title: String, val startMs: Long, val endMs: Long) {
    /**
     * The end is exclusive, so at nowMs == endMs this program is no longer on air.
     */
    fun isOnAir(nowMs: Long) = nowMs in startMs until endMs
}
