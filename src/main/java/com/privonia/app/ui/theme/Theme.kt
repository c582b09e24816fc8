/*
 * Wraps Compose content in a MaterialTheme that always uses one dark color scheme built from the
 * Xt palette, plus XtTypography.
 */
package com.privonia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the roles listed here are set; every other role keeps the darkColorScheme default, so a new
 * palette color takes effect only once it is mapped here.
 */
private val XtColorScheme = darkColorScheme(
    primary = XtAccent,
    onPrimary = Color.White,
    secondary = XtAccentSoft,
    background = XtBackground,
    onBackground = XtText,
    surface = XtSurface,
    onSurface = XtText,
    surfaceVariant = XtSurface2,
    onSurfaceVariant = XtTextSecondary,
    outline = XtDivider,
)

@Composable
fun PrivoNiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = XtColorScheme,
        typography = XtTypography,
        content = content,
    )
}
