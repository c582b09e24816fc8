package com.privonia.app.ui.common

import com.privonia.domain.model.EpgProgram

/** Texto de guía (EPG) listo para pintar. */
object EpgText {
    /** Título del programa "on air" en [nowMs], o null. */
    fun nowTitle(programs: List<EpgProgram>, nowMs: Long = System.currentTimeMillis()): String? =
        programs.firstOrNull { it.isOnAir(nowMs) }?.title
}
