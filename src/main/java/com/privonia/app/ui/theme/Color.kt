package com.privonia.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlin.ranges.coerceIn

// Paleta: fondo oscuro, superficies graduales y un color de acento.
val XtBackground = Color(0xFF0A0A0D)      // negro del fondo
val XtSurface = Color(0xFF14141A)         // superficie principal
val XtSurface2 = Color(0xFF1D1D25)        // superficie elevada
val XtSurface3 = Color(0xFF24242E)        // superficie más elevada
val XtAccent = Color(0xFFFF5B2E)          // acento
val XtAccentSoft = Color(0xFFFF7A55)      // acento suave
val XtText = Color(0xFFF5F5F7)            // texto principal claro
val XtTextSecondary = Color(0xFFA6A6B3)   // texto secundario
val XtTextMuted = Color(0xFF6A6A78)       // texto terciario
val XtDivider = Color(0xFF2B2B36)

// Badges de calificación: rojo → amarillo → verde según la nota.
// Hasta 5.0 se interpola de rojo a amarillo; sobre 5.0, de amarillo a verde.
private val ScoreRed = Color(0xFFE53935)
private val ScoreYellow = Color(0xFFFFD600)
private val ScoreGreen = Color(0xFF2E9E44)

/** Color del badge según la nota (interpolación rojo → amarillo → verde). Null si no hay nota válida. */
fun scoreColor(score: String): Color? {
    // A comma decimal separator is accepted; blank or non-numeric text returns null.
    val v = score.trim().replace(',', '.').toFloatOrNull() ?: return null
    return if (v <= 5f) {
        // Scores up to 1 are pure red. For example, 3 gives (3 - 1) / 4 = 0.5, halfway to yellow,
        // and 5 is pure yellow.
        lerp(ScoreRed, ScoreYellow, ((v - 1f) / 4f).coerceIn(0f, 1f))
    } else {
        // For example, 7.5 gives (7.5 - 5) / 5 = 0.5, halfway to green. Scores of 10 and above are
        // pure green.
        lerp(ScoreYellow, ScoreGreen, ((v - 5f) / 5f).coerceIn(0f, 1f))
    }
}

/** Texto oscuro sobre fondos claros, blanco sobre los oscuros. */
fun scoreTextColor(bg: Color): Color = if (bg.luminance() > 0.45f) Color(0xFF111111) else Color.White
