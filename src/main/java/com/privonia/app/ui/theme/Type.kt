/*
 * Builds the app typography from the Material 3 defaults and changes only the font family of the
 * three display styles and headlineLarge.
 */
package com.privonia.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.privonia.app.R

// Títulos grandes en Sora ExtraBold; el resto de estilos, los de Material.
private val Sora = FontFamily(Font(R.font.sora_extrabold, FontWeight.ExtraBold))

val XtTypography: Typography = Typography().run {
    // Inside run the defaults are the receiver, so copy keeps every other style, and each copied
    // style keeps its size.
    copy(
        displayLarge = displayLarge.copy(fontFamily = Sora),
        displayMedium = displayMedium.copy(fontFamily = Sora),
        displaySmall = displaySmall.copy(fontFamily = Sora),
        headlineLarge = headlineLarge.copy(fontFamily = Sora),
    )
}
