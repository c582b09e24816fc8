package com.privonia.app.ui.common

import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage

/**
 * Escala/forma de vídeo del reproductor.
 * - [FIT]: encajar (sin recorte, con bandas si hace falta).
 * - [ZOOM]: rellenar el área recortando bordes.
 * - [STRETCH]: estirar a lo ancho y alto, sin recorte.
 * - [R169] / [R43]: forzar una relación fija.
 */
enum class VideoScale(private val labelRes: Int?, private val fixedLabel: String = "") {
    FIT(R.string.player_scale_fit),
    ZOOM(R.string.player_scale_zoom),
    STRETCH(R.string.player_scale_stretch),
    /**
     * Fixed ratios have no string resource. Their label is the same literal in every language.
     */
    R169(null, "16:9"),
    R43(null, "4:3");

    /** Traducible salvo las relaciones fijas (mismo rótulo en todos los idiomas). */
    val label: String get() = labelRes?.let { AppLanguage.str(it) } ?: fixedLabel
}
