package com.privonia.app.ui.common

import com.privonia.domain.model.EpgProgram

/** Texto de guía (EPG) listo para pintar. */
object EpgText {
    /** Título del programa "on air" en [nowMs], o null. */
    fun List<EpgProgram>.nowTitle(nowMs: Long = System.currentTimeMillis()): String? =
        firstOrNull { it.isOnAir(nowMs) }?.title
}
