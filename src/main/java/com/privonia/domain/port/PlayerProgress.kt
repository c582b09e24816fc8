package com.privonia.domain.port

/** Avanzamento reale del player. */
data class PlayerProgress(
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedMs: Long = 0L,
)
